// Stand-in for LeanCloud ChatKit (cn.leancloud.chatkit.activity): the chat of one conversation, built
// in code: the message list (recyclerView, tag "lcim_messages"), a text field (inputEdit, tag
// "lcim_input") and a send button (sendButton, tag "lcim_send"). New messages of the conversation
// appear as they arrive (LCIMIMTypeMessageEvent).
package cn.leancloud.chatkit.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.leancloud.chatkit.adapter.LCIMChatAdapter;
import cn.leancloud.chatkit.cache.LCIMConversationItemCache;
import cn.leancloud.chatkit.event.LCIMIMTypeMessageEvent;

import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMMessagesQueryCallback;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;

import de.greenrobot.event.EventBus;

import java.util.List;

public class LCIMConversationFragment extends Fragment {
    public RecyclerView recyclerView;
    public EditText inputEdit;
    public Button sendButton;
    public final LCIMChatAdapter adapter = new LCIMChatAdapter();
    protected AVIMConversation conversation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setTag("lcim_messages");
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        recyclerView.setAdapter(adapter);
        root.addView(recyclerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout bar = new LinearLayout(inflater.getContext());
        bar.setOrientation(LinearLayout.HORIZONTAL);
        inputEdit = new EditText(inflater.getContext());
        inputEdit.setTag("lcim_input");
        inputEdit.setHint("输入消息");
        bar.addView(inputEdit, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        sendButton = new Button(inflater.getContext());
        sendButton.setTag("lcim_send");
        sendButton.setText("发送");
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendText(inputEdit.getText().toString());
            }
        });
        bar.addView(sendButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    public AVIMConversation getConversation() {
        return conversation;
    }

    /** Shows this conversation: its latest messages, then the new ones. */
    public void setConversation(AVIMConversation conversation) {
        this.conversation = conversation;
        LCIMConversationItemCache.getInstance().clearUnread(conversation.getConversationId());
        conversation.queryMessages(100, new AVIMMessagesQueryCallback() {
            @Override
            public void done(List<AVIMMessage> messages, AVIMException e) {
                if (e == null && messages != null) {
                    adapter.setMessages(messages);
                    scrollToBottom();
                }
            }
        });
    }

    /** Sends text as a text message (nothing for blank text); the field is emptied. */
    public void sendText(String text) {
        if (conversation == null || TextUtils.isEmpty(text == null ? null : text.trim())) return;
        AVIMTextMessage message = new AVIMTextMessage();
        message.setText(text);
        if (inputEdit != null) inputEdit.setText("");
        sendMessage(message);
    }

    /** Sends a message to the conversation; it is listed once sent. */
    public void sendMessage(final AVIMMessage message) {
        conversation.sendMessage(message, new AVIMConversationCallback() {
            @Override
            public void done(AVIMException e) {
                if (e == null) {
                    adapter.addMessage(message);
                    scrollToBottom();
                } else if (getActivity() != null) {
                    Toast.makeText(getActivity(), "发送失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void onEvent(LCIMIMTypeMessageEvent event) {
        if (conversation == null || !conversation.getConversationId().equals(event.conversation.getConversationId())) return;
        adapter.addMessage(event.message);
        scrollToBottom();
        LCIMConversationItemCache.getInstance().clearUnread(conversation.getConversationId());
    }

    private void scrollToBottom() {
        if (recyclerView != null && adapter.getItemCount() > 0) recyclerView.scrollToPosition(adapter.getItemCount() - 1);
    }
}
