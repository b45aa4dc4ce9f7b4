package ralviro.com.ralviro;

import android.os.Build;
import android.os.Environment;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Instantiate this class and set as a JavaScript interface.
 * Use addJavascriptInterface() to make these interface methods available to JavaScript.
 */
public class WebAppInterface
{
	MainActivity m_Context;
	WebView webview;

	/**
	 * Instantiate the interface and set the context.
	 */
	WebAppInterface(MainActivity context, WebView web)
	{
		m_Context = context;
		webview = web;
	}

	//---------------------------------------------------------------
	//	Methods that connect to the HTML Javascript functions.

	/**
	 * Checks if external storage is available for read and write.
	 */
	public boolean isExternalStorageWritable()
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			return true;
		}
		return false;
	}

	/**
	 * Checks if external storage is available for at least reading.
	 */
	public boolean isExternalStorageReadable()
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state) ||
			Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
		{
			return true;
		}
		return false;
	}

	//---------------------------------------------------------------
	//	Methods that connect to the HTML Javascript functions.
	//	AndroidLoad():

	/**
	 * Load the two local and external files containing the saved position for the native player
	 * and the hiscores for all players, including web.
	 */
	@JavascriptInterface
	public void load(boolean external)
	{
		//	Load the two text files:
		String[] myNewEditSaveDataJSONLoaded = {"", ""};
		// One-element array used as an out parameter. It stays "" for internal loads.
		String[] externalPath = {""};

		if(external && !isExternalStorageReadable())
		{
			return;
		}

		// When a read fails, or both files are missing or empty, nothing is sent back and the
		// page gets no callback.
		if(!loadLocalExternal(myNewEditSaveDataJSONLoaded, external, externalPath))
		{
			return;
		}
		if(myNewEditSaveDataJSONLoaded[0].length()<=0 &&
			myNewEditSaveDataJSONLoaded[1].length()<=0)
		{
			return;
		}

		loadReturnToHtml(external, myNewEditSaveDataJSONLoaded, externalPath);

	}

	@JavascriptInterface
	public void loadReturnToHtml(boolean external, String[] myNewEditSaveDataJSONLoaded,
		String externalPath[])
	{
		//	Replace newlines and quotes with alternatives that are re-converted by the html code.
		//	Backslashes are escaped so that the script's string literal gives them back unchanged.
		for (int ii = 0; ii < 2; ii++)
		{
			myNewEditSaveDataJSONLoaded[ii] =
				myNewEditSaveDataJSONLoaded[ii].replace("\\", "\\\\");
			myNewEditSaveDataJSONLoaded[ii] =
				myNewEditSaveDataJSONLoaded[ii].replace("\r\n", "^");
			myNewEditSaveDataJSONLoaded[ii] =
				myNewEditSaveDataJSONLoaded[ii].replace("\n", "^");
			myNewEditSaveDataJSONLoaded[ii] =
				myNewEditSaveDataJSONLoaded[ii].replace("\r", "^");
			myNewEditSaveDataJSONLoaded[ii] =
				myNewEditSaveDataJSONLoaded[ii].replace("\"", "#");
		}

		final String script = "javascript: " +
			"CallbackAndroidLoad(" + (external ? "true":"false") + ", " +
			"\"" + myNewEditSaveDataJSONLoaded[0] + "\", " +
			"\"" + myNewEditSaveDataJSONLoaded[1] + "\", " +
			"\"" + externalPath[0] + "\")";

		// The WebView is touched only on the UI thread, because JavascriptInterface calls arrive
		// on another thread.
		m_Context.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Android 4.4 (KitKat) and later can evaluate the JavaScript directly.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				{
					webview.evaluateJavascript(script, null);
				}
				else
				{
					webview.loadUrl(script);
				}
			}
		});
	}

	/**
	 * Loads the saved player's position file from either local or external.
	 */
	@JavascriptInterface
	public boolean loadLocalExternal(String[] editSaveDataJSONLoaded, boolean external,
		String[] externalPath)
	{
		File extStorage;
		File saveFile;
		File hiScoresFile;

		extStorage = external ?
			m_Context.getExternalFilesDir(null) : m_Context.getFilesDir();

		saveFile = new File(extStorage, m_Context.saveFilename);
		hiScoresFile = new File(extStorage, m_Context.saveFilenameHiScores);

		if(external && externalPath != null)
		{
			externalPath[0] = extStorage.getPath();
		}

		return loadLocalExternalComplete(editSaveDataJSONLoaded, saveFile, hiScoresFile);
	}

	@JavascriptInterface
	public boolean loadLocalExternalComplete(String[] editSaveDataJSONLoaded, File saveFile, File hiScoresFile)
	{
		// Both slots are reset first, so a missing file yields "" rather than the caller's
		// previous value.
		editSaveDataJSONLoaded[0] = "";
		editSaveDataJSONLoaded[1] = "";

		FileInputStream fis = null;
		try
		{
			int len;
			byte[] data;

			// File.length() is 0 for a missing file, so that file is skipped without opening it.
			len = (int) saveFile.length();
			if(len>0)
			{
				data = new byte[len];
				fis = new FileInputStream(saveFile);
				fis.read(data);
				fis.close();
				// Decoded with the platform default charset, the same one getBytes uses when
				// saving.
				editSaveDataJSONLoaded[0] = new String(data);
			}

			len = (int) hiScoresFile.length();
			if(len>0)
			{
				data = new byte[len];
				fis = new FileInputStream(hiScoresFile);
				fis.read(data);
				fis.close();
				editSaveDataJSONLoaded[1] = new String(data);
			}
		}
		catch(Exception e)
		{
			// false when a read fails. The remaining slots stay "": if the first file fails, the
			// second is not read.
			return false;
		}
		finally
		{
			// The stream whose read failed skipped its close; closing a closed stream does nothing.
			if(fis != null)
			{
				try { fis.close(); } catch(Exception e) {}
			}
		}

		return true;
	}

	//---------------------------------------------------------------
	//	AndroidTriggerHtmlSave()

	@JavascriptInterface
	public void triggerHTMLSave()
	{
		final String script = "javascript:OnDivSaveGame(1)";

		m_Context.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				{
					webview.evaluateJavascript(script, null);
				}
				else
				{
					webview.loadUrl(script);
				}
			}
		});
	}

	//---------------------------------------------------------------
	//	AndroidSave()

	/**
	 * Saves the player's position to either, or both, local and external.
	 */
	@JavascriptInterface
	public void save(boolean saveToLocalStorage, boolean saveToExternalStorage, String jsonString,
		String jsonStringHiScores)
	{
		int errors = 0;
		String[] externalPath = {""};

		// Reverses the ^ substitution made when loading, so the files store CRLF line breaks.
		jsonString = jsonString.replace("^", "\r\n");

		jsonStringHiScores = jsonStringHiScores.replace("^", "\r\n");

		// Internal storage.
		if(saveToLocalStorage)
		{
			if(!saveLocalExternal(false, jsonString, jsonStringHiScores, null))
			{
				// errors is a bitmask: 1 means internal failed, 2 means external failed, 3 means
				// both. External storage that is not writable is skipped and sets no bit.
				errors |= 1;
			}
		}

		// External storage.
		if(saveToExternalStorage)
		{
			if(isExternalStorageWritable())
			{
				if(!saveLocalExternal(true, jsonString, jsonStringHiScores, externalPath))
				{
					errors |= 2;
				}
			}
		}

		final String script = "javascript:CallbackAndroidSave(" + errors + ", " +
			"\"" + externalPath[0] + "\")";

		m_Context.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Android 4.4 (KitKat) and later can evaluate the JavaScript directly.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				{
					webview.evaluateJavascript(script, null);
				}
				else
				{
					webview.loadUrl(script);
				}
			}
		});
	}

	/**
	 * Saves the player's position file to local or external.
	 */
	@JavascriptInterface
	public boolean saveLocalExternal(boolean saveToExternalStorage, String jsonStringFile,
		String jsonStringHiScores, String[] externalPath)
	{
		FileOutputStream fos = null;
		File extStorage = saveToExternalStorage ?
			m_Context.getExternalFilesDir(null) : m_Context.getFilesDir();
		File saveFile;
		File hiScoresFile;
		File datedFile;
		File hiScoreCopyFile;
		String savefile;
		String hiscoresfile;
		String dateFileName;
		boolean success = false;

		if(saveToExternalStorage && externalPath != null)
		{
			externalPath[0] = extStorage.getPath();
		}

		try
		{
			savefile = m_Context.saveFilename;
			hiscoresfile = m_Context.saveFilenameHiScores;
			// An empty filename skips that file.
			if(savefile.length() > 0)
			{
				saveFile = new File(extStorage, savefile);
				fos = new FileOutputStream(saveFile);
				fos.write(jsonStringFile.getBytes());
				fos.close();
			}

			if(hiscoresfile.length() > 0)
			{
				hiScoresFile = new File(extStorage, hiscoresfile);
				fos = new FileOutputStream(hiScoresFile);
				fos.write(jsonStringHiScores.getBytes());
				fos.close();
			}

			if(saveToExternalStorage)
			{
				// External saves also write a timestamped copy, so each earlier save is kept, plus
				// a copy of the hiscores under a fixed name.
				dateFileName = getCurrentDateFilename();
				if(dateFileName.length() > 0)
				{
					datedFile = new File(extStorage, dateFileName);
					fos = new FileOutputStream(datedFile);
					fos.write(jsonStringFile.getBytes());
					fos.close();
				}

				dateFileName = "hiscore.hi";
				if(dateFileName.length() > 0)
				{
					hiScoreCopyFile = new File(extStorage, dateFileName);
					fos = new FileOutputStream(hiScoreCopyFile);
					fos.write(jsonStringHiScores.getBytes());
					fos.close();
				}
			}
			// true only if every write finished. A failure partway leaves the files written before
			// it in place.
			success = true;
		}
		catch(Exception e)
		{}
		finally
		{
			// The stream whose write failed skipped its close; closing a closed stream does nothing.
			if(fos != null)
			{
				try { fos.close(); } catch(Exception e) {}
			}
		}

		return success;
	}

	/**
	 * Returns the date-time saved filename to allow the user to keep all their previous saved game
	 * files.
	 */
	@JavascriptInterface
	public String getCurrentDateFilename()
	{
		Date date = new Date();
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(date);
		int year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so March is 2 + 1 = 3.
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		// The 24-hour clock and zero padding make the names sort in time order. For example,
		// minute 5 becomes "05".
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int min = calendar.get(Calendar.MINUTE);
		int sec = calendar.get(Calendar.SECOND);

		return m_Context.startForDatedFilename + "-" + Integer.toString(year) + "-" +
			(month < 10 ? "0" : "") + Integer.toString(month) + "-" +
			(day < 10 ? "0" : "") + Integer.toString(day) + "-" +
			(hour < 10 ? "0" : "") + Integer.toString(hour) + "-" +
			(min < 10 ? "0" : "") + Integer.toString(min) + "-" +
			(sec < 10 ? "0" : "") + Integer.toString(sec) + ".glf";
	}

	//---------------------------------------------------------------
	//	Methods that connect to the HTML Javascript functions.
	//	AndroidBuy():

	/**
	 * Sends the HTML client buying request to the activity.
	 */
	@JavascriptInterface
	public void buy(String callback)
	{
		m_Context.buy(callback);
	}

	@JavascriptInterface
	public void consume(String callback)
	{
		m_Context.consume(callback);
	}

	@JavascriptInterface
	public void getIAP()
	{
		m_Context.getIAP("", false);
	}

	@JavascriptInterface
	public void returnIAP(String jsInventory)
	{
		// Line breaks become ^ as in loadReturnToHtml. Quotes are passed unchanged.
		final String script = "javascript:CallbackAndroidGetIAP(\"" +
			jsInventory
				.replace("\r\n", "^")
				.replace("\n", "^")
				.replace("\r", "^")
			+ "\")";

		m_Context.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Android 4.4 (KitKat) and later can evaluate the JavaScript directly.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				{
					webview.evaluateJavascript(script, null);
				}
				else
				{
					webview.loadUrl(script);
				}
			}
		});
	}

	@JavascriptInterface
	public void ErrorBillingUnavailable()
	{
		final String script = "ErrorBillingUnavailable()";

		m_Context.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Android 4.4 (KitKat) and later can evaluate the JavaScript directly.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				{
					webview.evaluateJavascript(script, null);
				}
				else
				{
					webview.loadUrl(script);
				}
			}
		});

	}

	//---------------------------------------------------------------

	@JavascriptInterface
	public void triggerAdvert()
	{
	}

	@JavascriptInterface
	public void returnToHtmlOnMyMenu(final String myNewEditSaveDataJSONLoaded)
	{
		// Clears open modals, then shows the menu. The argument is inserted as is inside double
		// quotes.
		final String script = "javascript:OnMyMenuClearModals();" +
			"OnMyMenu(\"" + myNewEditSaveDataJSONLoaded + "\");";

		m_Context.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Android 4.4 (KitKat) and later can evaluate the JavaScript directly.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				{
					webview.evaluateJavascript(script, null);
				}
				else
				{
					webview.loadUrl(script);
				}
			}
		});
	}

	@JavascriptInterface
	public void SharedPreferencesKeyCodeWrite(int isLied)
	{
	}

	@JavascriptInterface
	public void PlaySound(final String csvLines)
	{
		// The format is described at MySoundManager.PlaySound.
		m_Context.mySoundManager.PlaySound(csvLines);
	}
}
