/*
 * Tests FileSource reading a single path or a directory, writing files in a per-test temporary
 * folder and draining the shared memory channel with take. Each test starts a source through
 * start, which configures it, attaches a processor and starts it, and stops it at the end.
 * Directory mode is checked for file order, the name filter, closing finished files and resuming
 * after a crash or a stop, using DirReader directly to see where reading resumes; two tests check
 * how the regex and eyou combine rules join lines into one event.
 */
package com.cloud.flume.source;

import static com.cloud.flume.TestSupport.bodies;
import static com.cloud.flume.TestSupport.channel;
import static com.cloud.flume.TestSupport.context;
import static com.cloud.flume.TestSupport.processor;
import static com.cloud.flume.TestSupport.take;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.cloud.flume.util.fileio.DirReader;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.apache.flume.Event;
import org.apache.flume.channel.MemoryChannel;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileSourceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * JUnit builds a new instance for each test, so each test gets its own started channel.
	 */
	private final MemoryChannel channel = channel();

	private FileSource start(String... settings) {
		FileSource source = new FileSource();
		source.configure(context(settings));
		source.setChannelProcessor(processor(channel));
		source.start();
		return source;
	}

	private static File append(File file, String text) throws IOException {
		// CREATE with APPEND lets one helper both make a file and extend it; the file is returned
		// so calls can chain, e.g. into setLastModified.
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		return file;
	}

	/** Whether this JVM holds the file open. */
	private static boolean isOpen(File file) throws IOException {
		// Relies on /proc/self/fd listing this process's open descriptors as links, whose
		// canonical path is the file they point at; this holds on Linux.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			if (fd.getCanonicalPath().equals(file.getCanonicalPath())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void pathModeMakesAnEventOfEachCompleteLine() throws Exception {
		File file = append(tmp.newFile("app.log"), "one\ntwo\nthr");
		FileSource source = start("path", file.getPath(), "batch-timeout", "100");
		// Three are asked for but "thr" has no newline yet, so only two complete lines arrive
		// before the 1500 ms deadline.
		List<Event> events = take(channel, 3, 1500);
		assertEquals(asList("one", "two"), bodies(events));
		// The source header carries the configured path.
		assertEquals(file.getPath(), events.get(0).getHeaders().get("source"));
		append(file, "ee\n");
		// Appending "ee\n" completes the held "thr" into "three".
		assertEquals(asList("three"), bodies(take(channel, 1, 2000)));
		source.stop();
	}

	@Test
	public void dirModeReadsMatchingFilesOldestFirstAndResumesAfterACrashOrAStop() throws Exception {
		File dir = tmp.newFolder("logs");
		// b.log is made 20 s older than a.log, so its lines come first though its name sorts
		// later; other.txt fails filename-regex.
		append(new File(dir, "b.log"), "b1\nb2\n").setLastModified(System.currentTimeMillis() - 20000);
		append(new File(dir, "a.log"), "a1\n").setLastModified(System.currentTimeMillis() - 10000);
		append(new File(dir, "other.txt"), "x1\n");
		FileSource source = start("dir", dir.getPath(), "filename-regex", ".*\\.log", "batch-timeout", "100");
		// Four are asked for to show that nothing beyond these three arrives, not even x1 from
		// other.txt.
		assertEquals(asList("b1", "b2", "a1"), bodies(take(channel, 4, 1500)));
		// Once the reader has moved past b.log it no longer holds it open.
		assertFalse(isOpen(new File(dir, "b.log")));

		// a new file that has no complete line yet when the reader moves on to it
		File c = append(new File(dir, "c.log"), "");
		// Half a second lets the reader reach c.log while it is still empty.
		Thread.sleep(500);
		append(c, "c1\n");
		assertEquals(asList("c1"), bodies(take(channel, 1, 2000)));

		// a restart after a crash: no stop, no close
		DirReader restarted = new DirReader(dir.getPath(), ".*\\.log", Charset.defaultCharset());
		append(c, "c2\n");
		assertEquals("c2", restarted.readLine());
		// The running source reads c2 as well, independently of the second reader.
		assertEquals(asList("c2"), bodies(take(channel, 1, 2000)));
		source.stop();

		// a clean stop, then two starts in the same JVM: each goes on where the last one stopped
		source = start("dir", dir.getPath(), "filename-regex", ".*\\.log", "batch-timeout", "100");
		append(c, "c3\n");
		assertEquals(asList("c3"), bodies(take(channel, 2, 1500)));
		source.stop();
		append(c, "c4\n");
		// After the clean stop a fresh DirReader goes on at c4.
		assertEquals("c4", new DirReader(dir.getPath(), ".*\\.log", Charset.defaultCharset()).readLine());
	}

	@Test
	public void regexRuleJoinsLinesUntilTheNextMatch() throws Exception {
		File file = append(tmp.newFile("app.log"), "E1 start\n at x\n at y\nE2 start\nE3\n");
		FileSource source = start("path", file.getPath(), "combine-rule", "regex", "body-regex", "^E\\d", "batch-timeout", "100");
		// Lines not matching ^E\d join the event before them; E3 has no later match, so only two
		// events arrive though three are asked for.
		assertEquals(asList("E1 start at x at y", "E2 start"), bodies(take(channel, 3, 1500)));
		source.stop();
	}

	@Test
	public void eyouRuleGathersADeliveredMail() throws Exception {
		// Two 32-character hex ids: the queue line ties the first id to the second, which the last
		// line delivers.
		String id = "0123456789abcdef0123456789abcdef", dest = "fedcba9876543210fedcba9876543210";
		String[] mail = {
				"Jun 1 mx sendmail user[" + id + "] start from a@example.org",
				"Jun 1 mx sendmail queue[" + id + "]->[" + dest + "] trace",
				"Jun 1 mx sendmail user[" + id + "] deliver success",
				"Jun 1 mx local box[" + dest + "] deliver success" };
		String n = System.lineSeparator();
		File file = append(tmp.newFile("mail.log"), "Jun 1 mx cron ran\n" + String.join("\n", mail) + "\n");
		FileSource source = start("path", file.getPath(), "combine-rule", "eyou", "batch-timeout", "100");
		// The unrelated cron line passes alone, while the four mail lines become one event joined
		// by the system line separator with one at the end.
		assertEquals(asList("Jun 1 mx cron ran", String.join(n, mail) + n), bodies(take(channel, 3, 1500)));
		source.stop();
	}

	@Test
	public void configureRejectsBadSettings() {
		String dir = tmp.getRoot().getPath();
		// Both path and dir; neither; the regex rule with no body-regex; and an unknown rule
		// "xml".
		String[][] bad = {
				{ "path", dir + "/a.log", "dir", dir },
				{},
				{ "dir", dir, "combine-rule", "regex" },
				{ "dir", dir, "combine-rule", "xml" } };
		for (String[] settings : bad) {
			try {
				new FileSource().configure(context(settings));
				// The failure message names the settings that configure wrongly accepted.
				fail(String.join(" ", settings));
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
