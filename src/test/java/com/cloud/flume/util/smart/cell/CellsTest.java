/*
 * Tests the smart cells: a TimeStampSelector linked to a TimeStampConverter finding a time in a
 * line in several formats and writing it as field _time in nanoseconds, the converter used from
 * two threads at once, and SimpleStrDict naming a value that follows a field word, plus its build
 * checks. analyse flattens each result to "field=value;".
 */
package com.cloud.flume.util.smart.cell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cloud.flume.util.smart.Cell;
import com.cloud.flume.util.smart.DataPack;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class CellsTest {

	/**
	 * An empty string means the cell added no field to the pack.
	 */
	private static String analyse(Cell cell, String line) throws Exception {
		DataPack pack = new DataPack();
		cell.analyse(line, pack);
		StringBuilder sb = new StringBuilder();
		for (DataPack.FV fv : pack.getFVList()) {
			sb.append(fv.field).append('=').append(fv.value).append(';');
		}
		return sb.toString();
	}

	@Test
	public void selectorAndConverterFindTheTimeInALine() throws Exception {
		Cell selector = new TimeStampSelector(1000, 20);
		// The selector passes what it finds to the linked converter, which adds the _time field.
		selector.linkTo(new TimeStampConverter());
		String time = "_time=1457039167000000000;";
		// Epoch seconds, ISO 8601 with and without a colon in the offset, the bracketed access-log
		// form and a number at line end all give one and the same instant in nanoseconds.
		assertEquals(time, analyse(selector, "at 1457039167 login ok"));
		assertEquals(time, analyse(selector, "x 2016-03-04T05:06:07+08:00 GET"));
		assertEquals(time, analyse(selector, "127.0.0.1 - - [04/Mar/2016:05:06:07 +0800] \"GET /\""));
		assertEquals(time, analyse(selector, "x 2016-03-04T05:06:07+0800 GET"));
		assertEquals(time, analyse(selector, "at 1457039167"));
		assertEquals("", analyse(selector, "no time in this line at all"));
		// times after 2017
		assertEquals("_time=1757039167000000000;", analyse(selector, "at 1757039167 login ok"));
		assertEquals("_time=1757039167000000000;", analyse(selector, "x 2025-09-05T02:26:07+00:00 GET"));
	}

	@Test
	public void convertersInTwoThreadsKeepTheirOwnTimes() throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(2);
		List<Future<Boolean>> results = new ArrayList<Future<Boolean>>();
		// Each thread gets its own converter and different seconds, checked 20000 times, so a
		// result leaking between threads turns up as false.
		for (String seconds : new String[] { "1457039167", "1457039168" }) {
			results.add(pool.submit(() -> {
				Cell converter = new TimeStampConverter();
				for (int i = 0; i < 20000; i++) {
					// The expected value is the seconds followed by nine zeros, i.e. nanoseconds.
					if (!analyse(converter, seconds).equals("_time=" + seconds + "000000000;")) {
						return false;
					}
				}
				return true;
			}));
		}
		for (Future<Boolean> result : results) {
			// get rethrows a task's exception wrapped in ExecutionException, failing the test.
			assertTrue(result.get());
		}
		pool.shutdown();
	}

	@Test
	public void dictionaryNamesTheValuesItFinds() throws Exception {
		// FATAL is listed under the value name error, so it is reported as error; WARN is reported
		// as itself, an unlisted word after "level" gives the default info, and a value without
		// the field word gives nothing.
		SimpleStrDict dict = new SimpleStrDict.Builder().setFieldName("level").setFieldWords("level")
				.setValueName("error").setValueWords("ERR", "FATAL").setValueWords("WARN").setDefaultValueName("info").build();
		assertEquals("level=error;", analyse(dict, "level FATAL"));
		assertEquals("level=WARN;", analyse(dict, "level WARN"));
		assertEquals("level=info;", analyse(dict, "level DEBUG"));
		assertEquals("", analyse(dict, "FATAL"));
	}

	@Test
	public void dictionaryBuildErrors() {
		// Value words with no field name, a field with a default but no values, and a field alone;
		// build may reject each with either NullPointerException or IllegalArgumentException.
		SimpleStrDict.Builder[] bad = {
				new SimpleStrDict.Builder().setValueWords("a"),
				new SimpleStrDict.Builder().setFieldName("f").setDefaultValueName("d"),
				new SimpleStrDict.Builder().setFieldName("f") };
		for (SimpleStrDict.Builder builder : bad) {
			try {
				builder.build();
				fail();
			} catch (NullPointerException | IllegalArgumentException expected) {
			}
		}
	}
}
