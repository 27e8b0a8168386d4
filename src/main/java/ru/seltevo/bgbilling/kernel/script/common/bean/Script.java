/*
 * Holds a script's title and text; both stay null until their setters are called.
 */
package ru.seltevo.bgbilling.kernel.script.common.bean;

/**
 * A BeanShell script: its title and text.
 */
public class Script {

    private String title;
    /**
     * ScriptInstance reads this text through a StringReader, which fails on null.
     */
    private String script;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }
}
