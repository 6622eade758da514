// Stand-in for Minecraft 1.21.11's class_408 (client/gui/screen/ChatScreen): plain, called members only.
package net.minecraft;

/** The chat screen: a text field; Enter sends its text as a chat line or, starting with '/', as a command. */
public class class_408 extends class_437 {
    private final String originalChatText;
    protected class_342 chatField;

    public class_408(String originalChatText, boolean draft) {
        super(class_2561.method_43471("chat_screen.title"));
        this.originalChatText = originalChatText;
    }

    @Override
    protected void method_25426() { // init
        chatField = new class_342(field_22793, 4, field_22790 - 12, field_22789 - 4, 12, class_2561.method_43471("chat.editBox"));
        chatField.method_1880(256);
        chatField.method_1852(originalChatText);
        method_37063(chatField);
        method_25395(chatField);
    }

    public class_342 chatField() { return chatField; }

    @Override
    public boolean method_25404(class_11908 input) { // keyPressed
        if (input.method_74231()) {
            sendMessage(chatField.method_1882(), true);
            // A command may have opened another screen; the chat closes only if it is still shown.
            if (field_22787.field_1755 == this) method_25419();
            return true;
        }
        return super.method_25404(input);
    }

    /** Sends the text to the server: a command when it starts with '/', else a chat line. */
    public void sendMessage(String text, boolean addToHistory) {
        // No length cut here; Minecraft also truncates the normalized message to 256 characters.
        String message = text.strip().replaceAll("\\s+", " ");
        if (message.isEmpty()) return;
        if (addToHistory) field_22787.field_1705.method_1743().method_1803(message);
        class_634 handler = field_22787.method_1562();
        if (handler == null) return;
        if (message.startsWith("/")) handler.method_45730(message.substring(1));
        else handler.method_45729(message);
    }

    @Override public boolean method_25421() { return false; } // shouldPause
}
