/*
 * Per-sound state: app id, raw resource, SoundPool sample and stream ids (-1 until set), and load,
 * loop and playing flags.
 */
package ralviro.com.ralviro;

public class MySound
{
	int m_IdMyId;
	int m_ResId;
	int m_IdAndroidSoundId=-1;
	int m_IdAndroidStreamId=-1;
	boolean m_IsLoaded;
	boolean m_IsLoop;
	boolean m_IsPlaying;

	public MySound(int IdMyId, int ResId, boolean IsLoop)
	{
		m_IdMyId = IdMyId;
		m_ResId = ResId;
		m_IsLoaded = false;
		m_IsLoop = IsLoop;
		m_IsPlaying = false;
	}
}
