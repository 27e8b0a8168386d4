package ru.seltevo.bgbilling.kernel.script.server.bean;

import java.io.PrintStream;
import java.io.StringReader;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import bsh.EvalError;
import bsh.Interpreter;
import bsh.ParseException;
import bsh.Parser;
import bsh.Primitive;
import bsh.TokenMgrError;

import ru.seltevo.bgbilling.kernel.script.common.bean.Script;

/**
 * A script evaluated once in its own BeanShell interpreter; the methods it defines can then be
 * called any number of times.
 */
public class ScriptInstance {

    private static final String METHOD_NODE = "MethodDeclaration: ";

    private final Script script;
    private final Interpreter interpreter = new Interpreter();

    public ScriptInstance(Script script) {
        this.script = script;
    }

    public Script getScript() {
        return script;
    }

    /** Binds the variables and evaluates the script text; its output goes to out and err. */
    public void eval(PrintStream out, PrintStream err, Map<String, Object> vars) throws EvalError {
        interpreter.setOut(out);
        interpreter.setErr(err);
        for (Map.Entry<String, Object> e : vars.entrySet()) {
            interpreter.set(e.getKey(), e.getValue());
        }
        interpreter.eval(new StringReader(script.getScript()), interpreter.getNameSpace(), script.getTitle());
    }

    /**
     * Calls a method the script defined and gives its result as a Java value (null for void); a
     * missing method is an EvalError.
     */
    public Object invoke(String method, Object... args) throws EvalError {
        return Primitive.unwrap(interpreter.getNameSpace().invokeMethod(method, args, interpreter));
    }

    /**
     * Names of the methods declared at the top level of the script, found by parsing it without
     * running it. A script that does not parse declares none.
     */
    public static Set<String> methodNames(Script script) {
        Set<String> result = new HashSet<String>();
        Parser parser = new Parser(new StringReader(script.getScript()));
        try {
            while (!parser.Line()) {
                // bsh 2.0b6 keeps its node classes package-private; a method declaration node
                // prints as "MethodDeclaration: <name>".
                String node = String.valueOf(parser.popNode());
                if (node.startsWith(METHOD_NODE)) {
                    result.add(node.substring(METHOD_NODE.length()));
                }
            }
        } catch (ParseException | TokenMgrError e) {
            result.clear();
        }
        return result;
    }

    public static boolean methodExist(Script script, String method) {
        return methodNames(script).contains(method);
    }
}
