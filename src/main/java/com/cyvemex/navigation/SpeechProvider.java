/*
 * Speaks navigation text through the Android text-to-speech engine and holds transient audio focus
 * while any of it is playing. Text passed to speak before the engine reports its init result is
 * held in a pending list, and that list is spoken in order once the engine is ready. One lock
 * guards the status, the pending list and the utterance counters, and it also lets init block
 * until onInit has run. Each queued utterance gets a numbered id, and the completion callback uses
 * that id to decide when to give up focus and fire onSpeakCompleted.
 */
package com.cyvemex.navigation;

import android.content.Context;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class SpeechProvider implements TextToSpeech.OnInitListener {

	// ----------------------------------------------------------
	// constants
	// ----------------------------------------------------------
	private static String LOG_NS = "speech";
	/**
	 * Utterance ids are this prefix followed by the value of m_id, and the completion listener
	 * strips exactly this many characters to get the number back.
	 */
	static final String UTTERANCE_ID = "nav_speak";
	/**
	 * Only onInit moves the status out of STATUS_NOT_INITED, to STATUS_READY or STATUS_BAD.
	 */
	static int STATUS_NOT_INITED = 0;
	static int  STATUS_READY = 1;
	static int STATUS_BAD = 2;
	
	// ----------------------------------------------------------
	// members
	// ----------------------------------------------------------
	private Context m_context = null;
	private TextToSpeech m_TtsEngine = null;
	/**
	 * Guards m_status, m_count, m_id and m_sentences, and is also the monitor that init waits on
	 * and onInit notifies.
	 */
	private Object m_lock = new Object();
	private int     m_count = 0;			// number of sentences that are in the tts queue
	private int     m_id = 0;			// id of the most recently queued utterance
	private int     m_status = STATUS_NOT_INITED;
	/**
	 * Holds text given to speak while the status is STATUS_NOT_INITED, kept in arrival order until
	 * flush drains it.
	 */
	private List<String> m_sentences = new ArrayList<String>();
	
	// ----------------------------------------------------------
	// public methods
	// ----------------------------------------------------------
	public SpeechProvider(Context context)
	{
		try
		{
			Logger.logTrace(LOG_NS, "Init TTS Speech Engine");
			// With a null context no engine is created and onInit is never called, so the status
			// stays STATUS_NOT_INITED and speak only queues text.
			if (context != null) {
				m_context = context;
				m_TtsEngine = new TextToSpeech(m_context, this);
				
			}
		}
		catch (Exception ex)
		{
			Logger.logError(LOG_NS, "Speech Engine Failed to Initialize: " + ex.toString());
		}
	}
	
	/**
	 * Blocks the caller until onInit has set the status to READY or BAD, and also returns if the
	 * thread is interrupted.
	 */
	public void init() {
		Logger.logTrace(LOG_NS, "OnInitListener::init ...");

		synchronized (m_lock) {
			try {
				// onInit may already have run, so wait only while the engine is not initialised
				while (m_status == STATUS_NOT_INITED) {
					m_lock.wait();
				}
			}
			catch(InterruptedException ex) {}	
		}
		Logger.logTrace(LOG_NS, "OnInitListener::init - exit.");
	}
	
	public void onInit(int status) {
		Logger.logTrace(LOG_NS, "OnInitListener::onInit ...");
		synchronized(m_lock) {
			if (status == TextToSpeech.SUCCESS) {
				// If English is unavailable, no language is set and pending text is not flushed
				// here, but the status still becomes READY, so the next speak flushes it.
				if (m_TtsEngine.isLanguageAvailable(Locale.ENGLISH) != TextToSpeech.LANG_AVAILABLE){
			    	Logger.logTrace(LOG_NS, "English is not available");
				}
				else {
					m_TtsEngine.setLanguage(Locale.ENGLISH);
					Logger.logTrace(LOG_NS, "Speech Engine is initialized successfully");
					if (!m_sentences.isEmpty())
					{
						flush();
					}
				}
				setOnUtteranceCompletedListener(m_TtsEngine);
				m_status = STATUS_READY;
			}
			else {
				m_status = STATUS_BAD;
				Logger.logError(LOG_NS, "Speech Engine initialization failed");
				NavigationNexus.fire_event("onError", "Message=Speech Engine initialization failed");
			}
			// Wakes a thread blocked in init, which then sees the new status and leaves its loop.
			m_lock.notify();  // tell init that init is done
		}  // synchronized
		Logger.logTrace(LOG_NS, "OnInitListener::onInit - exit");
	}

	public void setOnUtteranceCompletedListener(TextToSpeech ttsEngine) {
		ttsEngine.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {

			@Override
			public void onUtteranceCompleted(String utteranceId) {
				synchronized (m_lock) {
					Logger.logTrace(LOG_NS, "onUtteranceCompleted, utteranceId:" + utteranceId);
					// Get speak ID
					int id = Integer.parseInt(utteranceId.substring(UTTERANCE_ID.length()));
					Logger.logTrace(LOG_NS, "id:" + Integer.toString(id));
					// Both checks keep the count at zero or above, for example when completions
					// arrive after stop has already reset it.
					if (m_count > 0) {
						--m_count;
					}
					if (m_count < 0) {
						m_count = 0;
					}
					Logger.logTrace(LOG_NS, "num of sentences in queue:" + Integer.toString(m_count));
					// Only completion of the most recently queued utterance ends a run, and
					// earlier ones just lower the count.
					if (id == m_id) {
								try {
									// waits without the lock, so speak and stop are not held up
									m_lock.wait( 1000 );
								}
								catch (Exception ex)
								{
									// ignore
								}
								// release audio focus a moment after the last utterance completed,
								// unless another sentence was queued meanwhile
								if (m_count == 0) {
									abandonAudioFocus();
								}
						Logger.logTrace(LOG_NS, "OnSpeakCompleted");
						NavigationNexus.fire_event("onSpeakCompleted");
					}
				}
			}

		});		
	}
	
	private void abandonAudioFocus()
	{
		Logger.logTrace(LOG_NS, "abandonAudioFocus ...");
		AudioManager am = get_audio_manager();
		// Passes a null listener, matching the null listener used when focus is requested.
		int retval = am.abandonAudioFocus(null);
		if (retval == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
			Logger.logTrace(LOG_NS, "abandonAudioFocus fail");
		}
	}

	private void requestAudioFocus()
	{
		Logger.logTrace(LOG_NS, "requestAudioFocus ...");
		AudioManager am = get_audio_manager();
		// Asks for transient focus that lets other audio duck, on the music stream that do_speak
		// also routes utterances to.
		int retval = am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK); 
		if (retval != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			Logger.logTrace(LOG_NS, "requestAudioFocus fail");
		}
	}

	// ----------------------------------------------------------
	// private methods
	// ----------------------------------------------------------
	private AudioManager get_audio_manager()
	{
		return m_context != null ? (AudioManager)m_context.getSystemService(Context.AUDIO_SERVICE) : null;
	}
	
	public void speak(String text)
	{
		synchronized (m_lock)
		{
			// Text is queued before init, spoken when ready, and dropped with a log entry after a
			// failed init.
			if (m_status == STATUS_NOT_INITED)
			{
				Logger.logTrace(LOG_NS, "TTS initialization has not completed, queue the message");
				add_to_queue(text);
			}
			else if (m_status == STATUS_READY)
			{
				// Pending sentences go out before the new text, so spoken order matches call
				// order.
				if (!m_sentences.isEmpty())
				{
					flush();
				}
				do_speak(text);
			}
			else if (m_status == STATUS_BAD)
			{
				Logger.logTrace(LOG_NS, "Too bad, speech engine does work ...");
			}
		}
	}

	private void add_to_queue(String sentence)
	{
		synchronized (m_lock)
		{
			m_sentences.add(sentence);
		}
	}
	
	private void flush()
	{
		synchronized (m_lock)
		{
			if (!m_sentences.isEmpty()) {
				Logger.logTrace(LOG_NS, "Speak out the sentences in the pending list");
				// Each entry is removed before it is spoken, so the list is empty after the loop.
				Iterator<String> it = m_sentences.iterator();
				while (it.hasNext()) {
					String sentence = it.next();
					it.remove();
					do_speak(sentence);
				}
			}		
		}
	}
	
	private void clear()
	{
		synchronized (m_lock)
		{
			m_sentences.clear();
		}
	}
	
	@SuppressWarnings("deprecation")
	private void do_speak(String text) {
		if (m_TtsEngine != null) {
			synchronized(m_lock) {
				Logger.logTrace(LOG_NS, "do_speak ...");

				// Focus is requested only for the first utterance of a run: with m_count at 0 a
				// request is made and the count becomes 1, and a second call while it plays just
				// raises the count to 2.
				if (get_audio_manager() != null && m_count == 0) {
					requestAudioFocus();
				}
				
				++m_count;
				Logger.logTrace(LOG_NS, "num of sentences in queue:" + Integer.toString(m_count));
				
				HashMap<String, String> params = new HashMap<String, String>();
				// m_id is raised before the id is built, so the first utterance is "nav_speak1".
				++m_id;
				params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, UTTERANCE_ID + Integer.toString(m_id));
				params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC)); 
				Logger.logTrace(LOG_NS, "speak, ID:" + UTTERANCE_ID + Integer.toString(m_id));
				// QUEUE_ADD appends behind anything still playing rather than interrupting it.
				if (m_TtsEngine.speak(text, TextToSpeech.QUEUE_ADD, params) != TextToSpeech.SUCCESS){
				    Logger.logTrace(LOG_NS, "Speech failed");
				}
			}
		}
		else
		{
			NavigationNexus.fire_event("onError", "Message=Speech has not been initialized yet.");
		}
	}
		
	public void stop()
	{
		if (m_TtsEngine != null) {
			synchronized(m_lock) {
				// Pending text is dropped first so a later speak cannot flush sentences queued
				// before the stop.
				clear();
				Logger.logTrace(LOG_NS, "Stop, num of sentences in queue:" + Integer.toString(m_count));
				if (m_TtsEngine.stop() != TextToSpeech.SUCCESS) {
					Logger.logTrace(LOG_NS, "Stop FAIL");
				}
				// Force m_count to ZERO so that audio focus is abandoned
				Logger.logTrace(LOG_NS, "Rest count to ZERO");
				// Resetting the count means the next do_speak sees zero and requests focus again.
				m_count = 0;
				abandonAudioFocus();
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	public void shutdown() {
		if (m_TtsEngine != null)
		{
			m_TtsEngine.shutdown();
		}
	}
	

}
