/*
 * Declares two lookups keyed by a conversation id: one streams the conversation itself, the other
 * streams the user bean of the conversation's creator.
 */
package com.health.app.leancloud.data.api;

import com.health.app.leancloud.data.bean.ConversationBean;
import com.health.app.leancloud.data.bean.YjkUserBean;

import io.reactivex.Observable;

public interface ConversationAPI {

    /**
     * 获取会话
     * @param cId
     * @return
     */
    Observable<ConversationBean> getConversation(String cId);


    /**
     * 获取会话创建者YjkUser对象
     * @param cId
     * @return
     */
    Observable<YjkUserBean> getConversationCreateMember(String cId);


}
