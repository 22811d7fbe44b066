// Stand-in for the outside voice-record library's GameVoiceManager: NativeVoiceEngine.register
// starts it, and it only keeps the application context.
package com.lw.RecordImage;

import android.content.Context;

public class GameVoiceManager {
    private static final GameVoiceManager instance = new GameVoiceManager();
    private Context context;

    public static GameVoiceManager GetIntance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }
}
