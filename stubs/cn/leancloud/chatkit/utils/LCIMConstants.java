// Stand-in for LeanCloud ChatKit (cn.leancloud.chatkit.utils), with this project's YJK_CAN_SET_MUTE:
// intent extra keys of the chat screen.
package cn.leancloud.chatkit.utils;

public class LCIMConstants {
    /** the conversation id to show */
    public static final String CONVERSATION_ID = "cn.leancloud.chatkit.conversation_id";
    /** boolean: the chat screen offers the mute setting */
    public static final String YJK_CAN_SET_MUTE = "cn.leancloud.chatkit.yjk_can_set_mute";
}
