/*
 * Plays notification sounds through a SoundPool built on first use, and keeps per-username audio
 * MediaMessage records keyed by label, mirrored to the store through AudioDao and BaseDao. reset
 * creates both maps and must run before loadSounds, storeAudio, setStatus or playSound. The first
 * playSound for a NotificationSound loads its raw resource, records the pool's sound id and plays
 * it from the load-complete callback; later calls play the recorded id directly.
 */
package app.cache;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import co.ralvovel.ralvovel.R;

import app.backup.ErrorLogger;

import app.model.NotificationSound;

import data.AudioDao;
import data.BaseDao;
import app.data.ChatMessage;
import app.data.MediaMessage;

import app.model.LogTag;

import java.util.HashMap;
import java.util.List;

public class SoundPlayer {

    private static SoundPlayer instance;
    private SoundPool soundPool;
    /**
     * Username to label to audio record.
     */
    private HashMap<String, HashMap<String, MediaMessage>> sounds;
    /**
     * Pool sound id for each NotificationSound loaded so far.
     */
    private HashMap<NotificationSound, Integer> soundIds;

    private SoundPlayer() {
    }

    public static synchronized SoundPlayer getInstance() {
        if (instance == null) {
            instance = new SoundPlayer();
        }
        return instance;
    }

    private void playWhenLoaded(NotificationSound notification, SoundPool soundPool,
                                int soundId, int status) {
        // Plays only ids recorded by playSound, at 0.99 on both channels, priority 1, no loop and
        // normal rate.
        if (soundIds.containsValue(soundId)) {
            soundPool.play(soundId, 0.99f, 0.99f, 1, 0, 1);
        }
    }

    private void initPool() {
        // Built at most once; if building throws, the error is logged and soundPool stays null.
        if (soundPool == null) {
            try {
                soundPool = new SoundPool.Builder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build())
                        .build();
            } catch (Exception e) {
                ErrorLogger.log(LogTag.Other, e.toString());
            }
        }
    }

    public HashMap<String, HashMap<String, MediaMessage>> getSounds() {
        return sounds;
    }

    public void reset() {
        sounds = new HashMap<>();
        soundIds = new HashMap<>();
    }

    public void loadSounds(String username, long timestamp) {
        if (!sounds.containsKey(username)) {
            sounds.put(username, new HashMap<>());
        }
        List<MediaMessage> all = AudioDao.loadAudios(username, timestamp);
        for (MediaMessage audio: all) {
            // Labels already in memory are kept, so stored rows never overwrite them.
            if (!sounds.get(username).containsKey(audio.label)) {
                sounds.get(username).put(audio.label, audio);
            }
        }
    }

    public void playSound(Context context, NotificationSound notification, boolean enabled) {
        if (!enabled) {
            return;
        }

        initPool();
        // The id is recorded as soon as load is called, before loading finishes.
        if (soundIds.containsKey(notification)) {
            soundPool.play(soundIds.get(notification), 0.99f, 0.99f, 1, 0, 1);
        } else {
            // Any sound not named in the switch uses the aurora resource.
            int rid = R.raw.aurora;
            switch (notification) {
                case msg_in:
                    rid = R.raw.message_received;
                    break;
                case msg_out:
                    rid = R.raw.message_sent;
                    break;
                case sms:
                    rid = R.raw.sms;
                    break;
                case chime:
                    rid = R.raw.chime;
                    break;
                case click:
                    rid = R.raw.click;
                    break;
                case bubble:
                    rid = R.raw.bubble;
                    break;
                case thumbsup:
                    rid = R.raw.thumbsup;
                    break;
                case msg_react:
                    rid = R.raw.react;
                    break;
            }
            soundIds.put(notification, soundPool.load(context, rid, 1));
            // The pool holds one load listener, replaced on each new sound.
            soundPool.setOnLoadCompleteListener(
                    (soundPool, soundId, status) -> {
                        playWhenLoaded(notification, soundPool, soundId, status);
                    });
        }
    }

    public void storeAudio(ChatMessage chatMessage, MediaMessage audio) {
        if (chatMessage != null && audio != null) {
            if (!sounds.containsKey(chatMessage.username)) {
                sounds.put(chatMessage.username, new HashMap<>());
            }
            String label = ChatText.splitAtSign(chatMessage.text)[0];
            // An existing entry with no data has its stored row removed by label before the new
            // audio takes its place.
            if (sounds.get(chatMessage.username).containsKey(label)
                    && sounds.get(chatMessage.username).get(label).data == null) {
                AudioDao.deleteByUid(label);
            }
            sounds.get(chatMessage.username).put(label, audio);
            BaseDao.save(audio);
        }
    }

    public void setStatus(String username, String label, int kind) {
        if (sounds.containsKey(username)) {
            if (sounds.get(username).containsKey(label)) {
                MediaMessage audio = sounds.get(username).get(label);
                // Writes to the store only when the kind actually changes; unknown usernames or
                // labels are ignored.
                if (audio.kind != kind) {
                    audio.kind = kind;
                    BaseDao.update(audio);
                }
            }
        }
    }
}
