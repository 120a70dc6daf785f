/*
 * Compiles small scripts with ScriptEnvironment and checks what their functions return when
 * invoked from Java, from control flow and console output to string, array and Hashtable methods,
 * a sleeping handler and syntax errors. Most checks go through call, which compiles a source,
 * invokes one function with no arguments and compares the result's string form, so every value is
 * asserted as text and booleans show as 1 or 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ScriptEngineTest {

	private static String call(String src, String function) throws Exception {
		return ScriptEnvironment.compile(src).invoke(function, null).toString();
	}

	@Test
	public void pageScriptFunctionsComputeTheirResult() throws Exception {
		ScriptVm vm = ScriptEnvironment.compile(
				"/* page script */ function grade(n) { var r;\n"
				+ "  if (n >= 90) r = 'A'; else if (n >= 50) r = \"B\"; else r = 'C';\n"
				+ "  return r; }\n"
				+ "function kind(s) { var k = 0;\n"
				+ "  switch (s) { case \"x\": k = 1; break; case 'y': k = 2; break; default: k = 9; }\n"
				+ "  return k; }\n"
				+ "function run() { var sum = 0, i; // loops\n"
				+ "  for (i = 0; i < 5; i++) sum = sum + i;\n"
				+ "  var c = 3; while (c > 0) { sum = sum + c; c = c - 1; if (sum == 15) break; }\n"
				+ "  do { sum = sum * 2; } while (sum < 0x64);\n"
				+ "  return sum + grade(75) + kind('y') + kind(\"z\") }");
		// run sums 0 to 4 as 10, the while adds 3 then 2 and breaks at 15, and the do loop doubles
		// to 30, 60, 120, stopping once 120 is not below 0x64; adding grade(75) makes the string
		// 120B, then kind('y') appends 2 and kind("z") falls to the default 9.
		assertEquals("120B29", vm.invoke("run", null).toString());
		assertEquals("A", vm.invoke("grade", new TypedValue[] { new TypedValue(95) }).toString());
	}

	@Test
	public void outPrintsToTheConsole() throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			ScriptEnvironment.compile("function hi(who) { Out.print('a'); Out.println('Hi ', who, 1 + 2); }")
					.invoke("hi", new TypedValue[] { new TypedValue("Bob") });
		} finally {
			System.setOut(old);
		}
		String out = buf.toString();
		// Each print or println writes its own [js-vm] prefix, so the print with no newline is
		// followed directly by the next prefix; println joins its arguments with no separator,
		// giving Hi Bob3.
		assertTrue(out, out.startsWith("[js-vm]") && out.indexOf(": a[js-vm]") > 0 && out.trim().endsWith(": Hi Bob3"));
	}

	@Test
	public void stringMethodsWorkOnScriptValues() throws Exception {
		// substring(7) is World, the first o is at index 4, charAt(1) is e, 42 + 1 is 43, the last
		// l of Hello, World is at index 10, startsWith yields 1, and the trimmed u comes out with
		// all five XML entities before xmlUnescape turns &lt;b&gt; back into <b>.
		assertEquals("World|4|e|43|HELLO|10|1|&lt;b&gt; &amp; &apos;q&apos; &quot;|Hi|<b>", call(
				"function s() { var t = 'Hello, World'; var u = '  <b> & \\'q\\' \"  '; var v = u.trim();\n"
				+ " var b = 'SGk='; var x = '&lt;b&gt;'; var h = t.substring(0, 5);\n"
				+ " return t.substring(7) + '|' + t.indexOf('o') + '|' + t.charAt(1) + '|' + (String.parseInt('42') + 1)\n"
				+ "  + '|' + h.toUpperCase() + '|' + t.lastIndexOf('l') + '|' + t.startsWith('He')\n"
				+ "  + '|' + v.xmlEscape() + '|' + b.base64decode() + '|' + x.xmlUnescape(); }", "s"));
	}

	@Test
	public void arraysAndHashtables() throws Exception {
		// append gives [3,1,2], sort [1,2,3], insert(1, 9) [1,9,2,3] and remove(0) [9,2,3];
		// b[2][1] is 8, and m, built from x = 1 and y = 'two', reads by name both as m.y and
		// m['x'].
		assertEquals("9,2,3,8,3,two1", call("function arr() { var a = new Array(); a.append(3, 1, 2); a.sort();\n"
				+ " a.insert(1, 9); a.remove(0); var b = [5, 6, [7, 8]]; var m = [x = 1, y = 'two'];\n"
				+ " return a[0] + ',' + a[1] + ',' + a.length + ',' + b[2][1] + ',' + b.length + ',' + m.y + m['x']; }",
				"arr"));
		assertEquals("3,10,2,2", call("function hash() { var h = new Hashtable(); h.put('a', 1); h.put('b', 2);\n"
				+ " var n = 0; var e = h.keys();\n"
				+ " while (e.hasMoreElements()) { var k = e.nextElement(); n = n + h.get(k); }\n"
				+ " return n + ',' + h.containsKey('a') + h.containsKey('z') + ',' + h.get('b') + ',' + h.size(); }",
				"hash"));
	}

	@Test
	public void sleepingHandlerCompletesWhenResumed() throws Exception {
		String body = "var x = 1; Thread.sleep(1); x = x + 1; return x;";
		String name = PageDocument.makeHandlerName("body", "onload", body);
		ScriptVm vm = ScriptEnvironment.compile("function " + name + "() {" + body + "} ");
		ExecutionState state = vm.newContext(Integer.MAX_VALUE);
		vm.invokeInto(name, null, state);
		assertEquals(0, state.runState);
		// runState is 0 while the handler waits in Thread.sleep; wakeTime is in whole seconds, so
		// the test polls until that second has passed before calling resume.
		while (state.wakeTime > System.currentTimeMillis() / 1000)
			Thread.sleep(20);
		vm.resume(state, 200);
		assertEquals(2, state.runState);
		assertEquals(2, state.result.intValue);
	}

	@Test
	public void syntaxErrorsThrowAndThePageLoadsWithoutItsScript() throws Exception {
		String[] bad = { "function f() { var = 1; }", "function f() {\n var s = 'open\n}",
				"function f() { g().x = 1; }", "function f() { a[0].b(); }", "function f() { a[0](); }",
				"function f() { break; }", "function f() { x = 1 y = 2; }", "function f() { return 08; }",
				"function f() { function g() {} }", "function f() { 1++; }", "function f() {" };
		for (int i = 0; i < bad.length; i++) {
			try {
				ScriptEnvironment.compile(bad[i]);
				fail(bad[i]);
			} catch (ScriptSyntaxException e) {
				// Every message must name a line, whether the fault is a missing name, an unclosed
				// string, a bad assignment target, a misplaced break or a truncated body.
				assertTrue(e.getMessage(), e.getMessage().startsWith("line "));
			}
		}
		// The page compiles its script only when every handler parses; a bad one leaves it without.
		assertNull(page("x = ;").script);
		assertEquals(1, page("ok()").script.invoke("ok", null).intValue);
	}

	private static PageDocument page(String onload) {
		PageDocument page = new PageDocument();
		page.dom = new ByteXmlDocument();
		char[] html = ("<html><body onload=\"" + onload + "\"><script>function ok() { return 1; }</script>"
				+ "<p>Hi</p></body></html>").toCharArray();
		XmlParser parser = new XmlParser(page.dom, true);
		parser.parse(html, 0, html.length);
		parser.finish();
		// compileScripts reads the parsed DOM, so it runs after parse and finish; the onload text
		// is checked alongside the script element's functions.
		page.compileScripts();
		return page;
	}

	/**
	 * !0 prints 1 and !5 prints 0; j keeps the old 5, and with i reset to 0, a[i++ + 1] reads
	 * a[1], which is 8.
	 */
	@Test
	public void vmSlipsGiveTheRightResults() throws Exception {
		// ! negates; postfix ++ yields the old value, also as an index.
		assertEquals("10|5,6,8", call("function f() { var i = 5; var a = [7, 8, 9]; var j = i++; i = 0;\n"
				+ " return !0 + '' + !5 + '|' + j + ',' + (j + 1) + ',' + a[i++ + 1]; }", "f"));
		// The last assignment's name has string index 14; f still returns instead of running into g.
		assertNull(ScriptEnvironment.compile("function f() { z = 1; } function g() { return 7; }\n"
				+ "function h() { return 'a' + 'b' + 'c' + 'd' + 'e' + 'i' + 'j' + 'k' + 'l' + 'm'; }")
				.invoke("f", null));
		// A call with 7 arguments in front of a break.
		assertEquals("1", call("function n(a, b, c, d, e, f, g) { return 0; }\n"
				+ "function loop() { var c = 0; while (1) { c = c + 1; n(1, 2, 3, 4, 5, 6, 7); break; } return c; }",
				"loop"));
		// a.b[k] = v stores into a.b.
		assertEquals("7", call("function mem() { var o = [n = [0, 0]]; o.n[1] = 7; return o.n[1]; }", "mem"));
		// A string method in the arguments does not change the receiver.
		assertEquals("cd", call("function r() { var s = 'abcdef'; var t = 'xy'; return s.substring(t.length(), 4); }", "r"));
		// The event keeps its string data.
		assertEquals("data", ScriptEnvironment.compile("function ev(e) { return e.stringData; }").invoke("ev",
				new TypedValue[] { new TypedValue(new EventObject(null, 0, 0, 10, 0, 0, "data")) }).toString());
	}

	/**
	 * remove(5) is past the end and drops nothing, remove(0, 2) drops the items at indexes 0 and 2
	 * leaving [2, 4], and 'k' between 'a' and 'z' sets r to 1.
	 */
	@Test
	public void arraysHashtablesAndCallsFromJava() throws Exception {
		// remove takes only items below length, and an empty array removes nothing.
		assertEquals("2,2,4,0", call("function rm() { var a = new Array(); a.append(1, 2, 3, 4); a.remove(5);\n"
				+ " a.remove(0, 2); var e = new Array(); e.remove(0); return a.length + ',' + a[0] + ',' + a[1] + ',' + e.length; }",
				"rm"));
		// A comparison of strings yields a number, as one of numbers does.
		assertEquals("1,1", call("function c() { var s = 'k'; var r = 0; if (s >= 'a' && s <= 'z') r = 1;\n"
				+ " return r + ',' + ('b' > 'a'); }", "c"));
		// An int kept in a script Hashtable reads back as a number, and a null string is a key.
		ScriptVm vm = ScriptEnvironment.compile("function t() { var h = new Hashtable(); h.put('n', 5); return h; }\n"
				+ "function k(e) { var h = new Hashtable(); h.put(e.stringData, 1); return h.get(e.stringData); }\n"
				+ "function inc(n) { return n + 1; }");
		// The stored 5 comes back through the Java side of the Hashtable as an Integer, not as a
		// script value.
		assertEquals(new Integer(5), ((ScriptHashtable)vm.invoke("t", null).tokenValue).get("n"));
		assertEquals("1", vm.invoke("k", new TypedValue[] { new TypedValue(new EventObject(null, 0, 0, 10, 0, 0, null)) })
				.toString());
		// callMethod passes the method name and the arguments.
		assertEquals("3", vm.callMethod(((TypedValue)vm.scope.get("inc")).tokenValue, "inc",
				new TypedValue[] { new TypedValue(2) }).toString());
		assertEquals("b", vm.callMethod(new ScriptString("abc"), "charAt", new TypedValue[] { new TypedValue(1) })
				.toString());
	}
}
