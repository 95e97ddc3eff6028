/* Stand-in for the Tencent IM SDK and its UI kit (the IM server cannot be had here): friends and login are kept in memory; not its code. */
package com.tencent.qcloud.tim.uikit.modules.conversation;

import java.util.LinkedHashSet;
import java.util.Set;

/** The local conversation list, by peer id. */
public class ConversationManagerKit {
    private static final ConversationManagerKit sInstance = new ConversationManagerKit();
    private final Set<String> conversations = new LinkedHashSet<>();

    public static ConversationManagerKit getInstance() {
        return sInstance;
    }

    /**
     * isGroup is ignored, and only the local set changes; the kit also deletes the conversation on
     * the server.
     */
    public synchronized void deleteConversation(String id, boolean isGroup) {
        conversations.remove(id);
    }
}
