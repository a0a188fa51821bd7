/*
 * Declares streamed checks and changes of a conversation's mute state, each keyed by a
 * conversation id.
 */
package com.health.app.leancloud.data.api;

import io.reactivex.Observable;

public interface MuteAPI {

    Observable<Boolean> isMute(String conversationId, boolean isRefresh);

    Observable<Boolean> mute(String conversationId);

    Observable<Boolean> unMute(String conversationId);

}
