import org.junit.*;
public class DbgInputTest extends InputTest {
	@Test public void dbg() {
		int obj = ScriptManager.defaultId;
		System.out.println("obj " + obj + " currentId " + ScriptManager.currentId + " log " + field(obj, 42) + " n " + field(obj,43) + " fatal " + Engine.fatal + " " + Engine.errorText + " q " + ScriptManager.queueSize);
		ScriptManager.queueCallback(3, 5);
		System.out.println("q " + ScriptManager.queueSize);
		frame();
		System.out.println("obj " + obj + " log " + field(obj, 42) + " n " + field(obj,43) + " fatal " + Engine.fatal + " " + Engine.errorText+ " q " + ScriptManager.queueSize);
	}
}
