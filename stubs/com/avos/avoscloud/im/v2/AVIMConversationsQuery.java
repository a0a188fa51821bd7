// Stand-in for the LeanCloud IM SDK (com.avos.avoscloud.im.v2): the newer name of the conversation query.
package com.avos.avoscloud.im.v2;

public class AVIMConversationsQuery extends AVIMConversationQuery {
    AVIMConversationsQuery(AVIMClient client) {
        super(client);
    }
}
