import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

public class JsonTest {
	@Test
	public void parsesValuesAndPrintsThemBack() throws Exception {
		ScriptFunction a = new ScriptFunction(" [1, -7 ,12345678901, 2.5, true, false, null,"
				+ " \"q\\\"\\\\\\/\\b\\f\\n\\r\\t\\u0041\\u0001\", [[]], {\"k\" : [1, {\"m\": \"x\"}]}] ");
		assertEquals(10, a.length());
		assertEquals(Integer.valueOf(1), a.get(0));
		assertEquals(Integer.valueOf(-7), a.get(1));
		assertEquals(Long.valueOf(12345678901L), a.get(2));
		assertEquals(Double.valueOf(2.5), a.get(3));
		assertEquals(Boolean.TRUE, a.get(4));
		assertEquals(Boolean.FALSE, a.get(5));
		assertSame(FrameData.NULL, a.get(6));
		assertEquals("q\"\\/\b\f\n\r\tA\u0001", a.get(7));
		assertEquals(0, ((ScriptFunction) ((ScriptFunction) a.get(8)).get(0)).length());
		FrameData obj = (FrameData) a.get(9);
		assertNull(obj.opt("m"));
		ScriptFunction k = (ScriptFunction) obj.opt("k");
		assertEquals("x", ((FrameData) k.get(1)).opt("m"));
		assertEquals("[1,-7,12345678901,2.5,true,false,null,\"q\\\"\\\\/\\b\\f\\n\\r\\tA\\u0001\","
				+ "[[]],{\"k\":[1,{\"m\":\"x\"}]}]", a.toString());
	}

	@Test
	public void emptySlotsAndSemicolonsAndTrailingSeparator() throws Exception {
		ScriptFunction a = new ScriptFunction("[,1;2,,3,]");
		assertEquals("null|1|2|null|3", a.join("|"));
		assertNull(a.opt(3));
		try {
			a.get(3);
			fail();
		} catch (WrappedException e) {
			assertEquals("JSONArray[3] not found.", e.getMessage());
		}
		assertEquals(0, new ScriptFunction(" [ ] ").length());
	}

	@Test
	public void badTextGivesSyntaxError() {
		String[][] cases = {
				{ "1", "A JSONArray text must start with '[' at character 1" },
				{ "[1 2]", "Expected a ',' or ']' at character 4" },
				{ "[", "Missing value at character 1" },
				{ "[abc]", "Bad value abc at character 4" },
				{ "[\"abc", "Unterminated string at character 6" },
				{ "[\"\\x\"]", "Illegal escape. at character 4" },
				{ "[\"\\u00g1\"]", "Illegal escape. at character 4" },
				{ "[{\"a\" 1}]", "Expected a ':' after a key at character 7" },
				{ "[{\"a\":1]", "Expected a ',' or '}' at character 8" }, };
		for (String[] c : cases) {
			try {
				new ScriptFunction(c[0]);
				fail(c[0]);
			} catch (WrappedException e) {
				assertEquals(c[0], c[1], e.getMessage());
			}
		}
	}

	@Test
	public void nonFiniteNumberDoesNotPrint() throws Exception {
		ScriptFunction a = new ScriptFunction("[[1e999]]");
		assertNull(a.toString());
		try {
			a.join(",");
			fail();
		} catch (WrappedException e) {
		}
	}
}
