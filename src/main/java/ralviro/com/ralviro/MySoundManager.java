/*
 * Registers five raw sounds under app ids and loads each into a SoundPool that plays at most three
 * streams at once. Each sound's state is kept in its MySound entry. The load listener finds a
 * sound by the sample id that load returned and marks it loaded. onPause releases the pool and
 * clears the flags; onResume builds a new pool and reloads every sound. PlaySound parses a
 * ';'-separated command string, runs all stops before any plays, and skips a play while that
 * entry's dependent sound is flagged playing.
 */
package ralviro.com.ralviro;

import android.media.AudioManager;
import android.media.SoundPool;

import java.util.ArrayList;

public class MySoundManager
{
	MainActivity m_Context;
	SoundPool mySoundPool=null;

	ArrayList<MySound> mySounds;

	public MySoundManager(MainActivity context)
	{
		m_Context = context;

		mySounds = new ArrayList<MySound>();
		mySounds.add(new MySound(8, R.raw.mybunnyhop, true));
		mySounds.add(new MySound(10, R.raw.mybunnyburrow, true));
		mySounds.add(new MySound(22, R.raw.mybunnyhome, false));
		mySounds.add(new MySound(100, R.raw.click, false));
		mySounds.add(new MySound(101, R.raw.error, false));

		SetUpSoundPool();
	}

	public void SetUpSoundPool()
	{
		if (mySoundPool == null)
		{
			mySoundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
			mySoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener()
			{
				@Override
				public void onLoadComplete(SoundPool soundPool, int sampleId, int status)
				{
					// Only status 0 marks the sound loaded; any other status leaves it unloaded,
					// so IsAllLoaded keeps returning false.
					if(status==0)
					{
						MySound mySound = FindMySoundByIdAndroidSoundId(sampleId);
						if(mySound!=null) mySound.m_IsLoaded = true;
					}
				}
			});

			for (MySound mySound : mySounds)
			{
				// The stored sample id is what the load listener and play() use to find this
				// sound.
				mySound.m_IdAndroidSoundId = mySoundPool.load(m_Context, mySound.m_ResId, 1);
			}
		}
	}

	public void onResume()
	{
		if (mySoundPool == null)
		{
			SetUpSoundPool();
		}
	}

	public void onPause()
	{
		if (mySoundPool != null)
		{
			mySoundPool.release();
			mySoundPool = null;
			// The released pool's samples and streams are gone with it.
			for (MySound mySound : mySounds)
			{
				mySound.m_IsLoaded = false;
				mySound.m_IsPlaying = false;
			}
		}
	}

	/**
	 * True only once every sound has reported a successful load. It is false again after onPause
	 * until the new pool finishes loading.
	 */
	public boolean IsAllLoaded()
	{
		for (MySound mySound : mySounds)
		{
			if(!mySound.m_IsLoaded)
			{
				return false;
			}
		}

		return true;
	}


	public MySound FindMySoundByIdMyId(int idMyId)
	{
		try
		{
			for (MySound mySound : mySounds)
			{
				if (mySound.m_IdMyId == idMyId)
				{
					return mySound;
				}
			}
		}
		catch(Exception e)
		{}
		return null;
	}

	public MySound FindMySoundByIdAndroidSoundId(int idAndroidSoundId)
	{
		for (MySound mySound : mySounds)
		{
			if (mySound.m_IdAndroidSoundId == idAndroidSoundId)
			{
				return mySound;
			}
		}
		return null;
	}

	public MySound FindMySoundByIdAndroidStreamId(int idAndroidStreamId)
	{
		for (MySound mySound : mySounds)
		{
			if (mySound.m_IdAndroidStreamId == idAndroidStreamId)
			{
				return mySound;
			}
		}
		return null;
	}

	public void play(int idMyId)
	{
		MySound mySound = FindMySoundByIdMyId(idMyId);
		// The playing check stops a looping sound that is already running from being started a
		// second time.
		if(mySound!=null && mySound.m_IsLoaded && !mySound.m_IsPlaying)
		{
			//play(int soundID, float leftVolume, float rightVolume, int priority, int loop, float rate)
			mySound.m_IdAndroidStreamId = mySoundPool.play(mySound.m_IdAndroidSoundId, 1, 1,1 ,mySound.m_IsLoop?-1:0, 1.0f);
			// Only looping sounds are flagged playing. A one-shot sound such as 100 (loop false,
			// loop count 0) stays false, so it can be triggered again, and stop() ignores it.
			mySound.m_IsPlaying = mySound.m_IsLoop;
		}
	}

	/**
	 * Takes a SoundPool stream id, unlike play, resume and stop, which take an app id.
	 */
	public void pause(int idAndroidStreamId)
	{
		MySound mySound = FindMySoundByIdAndroidStreamId(idAndroidStreamId);
		if(mySound!=null && mySound.m_IsPlaying)
		{
			mySoundPool.pause(mySound.m_IdAndroidStreamId);
			mySound.m_IsPlaying = false;
		}
	}

	public void pauseAll()
	{
		// Clearing the flags means a later play() starts a new stream instead of resuming the
		// paused one.
		mySoundPool.autoPause();
		for(MySound mySound : mySounds)
		{
			mySound.m_IsPlaying = false;
		}
	}

	public void resume(int idMyId)
	{
		MySound mySound = FindMySoundByIdMyId(idMyId);
		if(mySound!=null && mySound.m_IsLoaded && !mySound.m_IsPlaying)
		{
			mySoundPool.resume(mySound.m_IdAndroidStreamId);
			mySound.m_IsPlaying = mySound.m_IsLoop;
		}
	}

	public void stop(int idMyId)
	{
		MySound mySound = FindMySoundByIdMyId(idMyId);
		if(mySound!=null && mySound.m_IsPlaying)
		{
			mySoundPool.stop(mySound.m_IdAndroidStreamId);
			// Resetting the id to -1 stops the stream-id lookup from matching this sound.
			mySound.m_IdAndroidStreamId = -1;
			mySound.m_IsPlaying = false;
		}
	}

	/**
	 * Plays or stops sounds from a list of "id,onOrOff,dependentId" entries separated by ';'.
	 * A sound is only played if its dependent sound is not already playing.
	 */
	public void PlaySound(String csvLines)
	{
		// Example: "8,1,10;10,0,0" gives stopList [10] and playList [[8,10]]. stop(10) runs first,
		// so sound 10 is no longer flagged playing, and play(8) proceeds.
		String[] lines = csvLines.split(";");
		ArrayList<Integer[]> playList = new ArrayList<Integer[]>();
		ArrayList<Integer> stopList = new ArrayList<Integer>();

		for(String singleLine : lines)
		{
			if(singleLine.length()>0)
			{
				String[] values = singleLine.split(",");
				// Entries with fewer than three fields, or with an empty field, are skipped. A
				// non-numeric field makes parseInt throw before any stop or play runs.
				if(values!=null && values.length>=3 &&
					values[0].length()>0 && values[1].length()>0 && values[2].length()>0)
				{
					int pcmId = Integer.parseInt(values[0]);
					int onOrOff = Integer.parseInt(values[1]);
					int depId = Integer.parseInt(values[2]);
					Integer[] data = {pcmId, depId};
					// Any value other than 1 counts as a stop.
					if(onOrOff==1)
					{
						playList.add(data);
					}
					else
					{
						stopList.add(pcmId);
					}
				}
			}
		}

		Integer pcmId;
		int count = stopList.size();
		for(int ii=0; ii<count; ii++)
		{
			pcmId = stopList.get(ii);
			stop(pcmId);
		}

		count = playList.size();
		for(int ii=0; ii<count; ii++)
		{
			Integer[] data = playList.get(ii);
			pcmId = data[0];
			MySound mySound = FindMySoundByIdMyId(data[1]);
			// A dependent id with no registered sound gives null, which does not block the play.
			if(mySound==null || !mySound.m_IsPlaying)
			{
				play(pcmId);
			}
		}
	}
}
