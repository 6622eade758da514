// Stand-in for Minecraft 1.21.11's class_2558 (text/ClickEvent): plain, called members only.
package net.minecraft;

import java.net.URI;

public interface class_2558 {
    /** The event's action name and value, as a player's click hands them on. */
    String action();
    String value();

    record class_10606(String value) implements class_2558 { // CopyToClipboard
        @Override public String action() { return "copy_to_clipboard"; }
    }
    record class_10608(URI uri) implements class_2558 { // OpenUrl
        @Override public String action() { return "open_url"; }
        @Override public String value() { return String.valueOf(uri); }
    }
    record class_10609(String command) implements class_2558 { // RunCommand
        @Override public String action() { return "run_command"; }
        @Override public String value() { return command; }
    }
    record class_10610(String command) implements class_2558 { // SuggestCommand
        @Override public String action() { return "suggest_command"; }
        @Override public String value() { return command; }
    }
}
