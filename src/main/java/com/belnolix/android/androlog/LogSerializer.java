package com.belnolix.android.androlog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class LogSerializer {

	/**
	 * Size value in kbytes.<br/>
	 * The rotation limit applied in switchLogFile is 20 kbytes.
	 */
	protected static final int MAX_LOG_SIZE = 100;

	/**
	 * Number of store files.<br/>
	 * Default value is 5.
	 */
	protected static final int NB_OF_LOG_FILES = 5;

	protected static String folder;

	protected static final List<String> LOG_FILENAMES = new ArrayList<String>(
			NB_OF_LOG_FILES) {

		{
			add("androlog00.log");
			add("androlog01.log");
			add("androlog02.log");
			add("androlog03.log");
			add("androlog04.log");
		}
	};

	protected static int currentFileIndex = 0;

	/**
	 * Assume NB_OF_LOG_FILES = 5 files If :<br>
	 * index = 0 -> next = 4<br>
	 * index = 1 -> next = 0<br>
	 * index = 2 -> next = 1<br>
	 * index = 3 -> next = 2<br>
	 * index = 4 -> next = 3<br>
	 */
	private static int downFileIndex(final int index) {
		return index == 0 ? NB_OF_LOG_FILES - 1 : (index - 1);
	}

	/**
	 * Find the current fileIndex in the previous working session scanning each
	 * log file index from 0 to NB_OF_LOG_FILES and check timestamps of the
	 * first object in each. <br/>
	 * Try to ensure everything is in append order :
	 * 
	 * <pre>
	 * if timestamp of first object of file_n-1 > timestamp of first object of file_n
	 * then currentFileIndex = n-1
	 * else look next index
	 * </pre>
	 * 
	 * If all files are in order then the latest file is the last
	 */
	protected static void findCurrentIndex() {

		if (folder == null) {
			return;
		}

		// check logfiles existence
		synchronized (folder) {

			// The first pass stops at the first missing file and takes the one before it. For
			// example, 0 and 1 present and 2 missing gives index 1. A missing file 0 gives 0.
			int loop = 0;
			String filename = null;
			while (loop < NB_OF_LOG_FILES) {
				filename = getLogFilename(loop);
				if (filename == null) {
					return;
				}
				File file = new File(folder + filename);
				if (!file.exists()) {
					currentFileIndex = loop == 0 ? 0 : (loop - 1);
					return;
				}
				loop++;
			}

			// In the second pass only the first entry of each file is read. A first timestamp
			// lower than the previous file's marks the wrap point.
			long timestamp_previous = 0;
			loop = 0;
			filename = null;
			while (loop < NB_OF_LOG_FILES) {
				filename = getLogFilename(loop);
				if (filename == null) {
					return;
				}

				FileInputStream fis = null;
				BufferedInputStream bis = null;
				ObjectInput ois = null;

				try {
					fis = new FileInputStream(folder + filename);
					bis = new BufferedInputStream(fis);
					ois = new ObjectInputStream(bis);

					LogEntry value = readValueFromDisk(ois);
					if (value != null) {
						if (timestamp_previous > value.getTime()) {
							currentFileIndex = loop - 1;
							return;
						}

						timestamp_previous = value.getTime();
					}
				} catch (final FileNotFoundException e) {
				} catch (final IOException e) {
				} finally {
					try {
						if (fis != null) {
							fis.close();
						}
						if (bis != null) {
							bis.close();
						}
						if (ois != null) {
							ois.close();
						}
					} catch (final IOException e) {
					}
				}

				loop++;
			}

			// everything is in append order
			currentFileIndex = NB_OF_LOG_FILES - 1;
		}
	}

	private static String getCurrentLogFilename() {
		return getLogFilename(currentFileIndex);
	}

	private static String getLogFilename(final int index) {
		return LOG_FILENAMES.get(index);
	}

	/**
	 * @return Log files size on disk in kbytes
	 */
	protected static int getUsedSpace() {
		int result = 0;
		if (folder == null) {
			return result;
		}

		long cumulatedSize = 0;

		int loop = 0;
		String filename = null;
		while ((loop < NB_OF_LOG_FILES)
				&& ((filename = getLogFilename(loop)) != null)) {
			final File file = new File(folder + filename);

			if (file != null) {
				cumulatedSize += file.length();
			}

			loop++;
		}

		// Integer division truncates, so 1535 bytes reports as 1 kbyte.
		result = (int) (cumulatedSize / 1024);

		return result;
	}

	private static void gotToNextLogFile() {
		if (folder == null) {
			return;
		}

		currentFileIndex = upFileIndex(currentFileIndex);

		final String filename = getCurrentLogFilename();

		if (filename != null) {
			final File file = new File(folder + filename);
			// The next slot in the ring is emptied before reuse. Its oldest entries are lost, and
			// the next write starts it with a new header.
			file.delete();
		}

	}

	public static void init(final File f) {
		if (f == null || !f.exists()) {
			return;
		}

		folder = f.getAbsolutePath();
		// Filenames are joined to the folder by string concatenation, so the separator must
		// already be present.
		if (!folder.endsWith("/")) {
			folder = folder + "/";
		}

		findCurrentIndex();
	}

	public static void init(final String folder) {
		init(new File(folder));
	}

	public static List<LogEntry> readLogEntries() {

		if (folder == null) {
			return null;
		}

		synchronized (folder) {

			// Reading starts after the current index, at the oldest file, and walks the ring once.
			// For example, current 2 reads files 3, 4, 0, 1, 2.
			final int startIndex = upFileIndex(currentFileIndex);

			int loop = startIndex;
			final List<LogEntry> result = new ArrayList<LogEntry>();

			String filename = null;
			do {
				filename = getLogFilename(loop);
				if (filename == null) {
					break;
				}

				FileInputStream fis = null;
				BufferedInputStream bis = null;
				ObjectInput ois = null;

				try {
					fis = new FileInputStream(folder + filename);
					bis = new BufferedInputStream(fis);
					ois = new ObjectInputStream(bis);

					LogEntry value = null;
					// A null result marks end of stream or a read error. Either one ends this
					// file, and the next file is still read.
					while ((value = readValueFromDisk(ois)) != null) {
						// Each entry is inserted at the front, so the returned list is newest
						// first.
						result.add(0, value);
					}

				} catch (final FileNotFoundException e) {
				} catch (final IOException e) {
				} finally {
					try {
						if (fis != null) {
							fis.close();
						}
						if (bis != null) {
							bis.close();
						}
						if (ois != null) {
							ois.close();
						}
					} catch (final IOException e) {
					}
				}

				loop = upFileIndex(loop);

			} while (loop != startIndex);

			return result;
		}
	}

	/**
	 * End of stream surfaces as an IOException and returns null without logging. Only a
	 * ClassNotFoundException is logged.
	 */
	private static LogEntry readValueFromDisk(final ObjectInput in) {
		LogEntry result = null;
		try {
			result = (LogEntry) in.readObject();
		} catch (final IOException e) {
		} catch (final ClassNotFoundException e) {
			Log.d(LogSerializer.class.getSimpleName(),
					"readValueFromDisk failed", e);
			return null;
		}

		return result;
	}

	/**
	 * Go to the next log file if the current log file reaches 20 kbytes
	 */
	private static void switchLogFile() {
		if (folder == null) {
			return;
		}

		final String filename = getCurrentLogFilename();

		if (filename != null) {
			final File file = new File(folder + filename);
			// Size is truncated to whole kbytes, so 20479 bytes counts as 19 and does not switch.
			if (((int) (file.length() / 1024)) >= 20) {
				gotToNextLogFile();
			}
		}
	}

	/**
	 * Assume NB_OF_LOG_FILES = 5 files If :<br>
	 * index = 0 -> next = 1<br>
	 * index = 1 -> next = 2<br>
	 * index = 2 -> next = 3<br>
	 * index = 3 -> next = 4<br>
	 * index = 4 -> next = 0<br>
	 */
	private static int upFileIndex(final int index) {
		return index == NB_OF_LOG_FILES - 1 ? 0 : (index + 1);
	}

	public static void writeLogEntry(final LogEntry value) {

		if (folder == null || value == null) {
			return;
		}

		synchronized (folder) {

			// Rotation runs before the filename is read, so after a switch the entry goes into the
			// freshly cleared file.
			switchLogFile();

			final String filename = getCurrentLogFilename();
			if (filename != null) {
				boolean isEmptyFile = false;
				FileOutputStream fos = null;
				OutputStream bos = null;

				try {
					final File fileStat = new File(folder + filename);
					// Measured before the append stream opens. It decides whether this write
					// carries the stream header.
					isEmptyFile = fileStat.length() == 0;

					fos = new FileOutputStream(folder + filename, true);
					bos = new BufferedOutputStream(fos);
					// Write failures are swallowed, and the entry is then silently dropped.
					writeLogEntry(bos, value, isEmptyFile);
				} catch (final FileNotFoundException e) {
				} catch (final IOException e) {
				} finally {
					try {
						if (fos != null) {
							fos.close();
						}
						if (bos != null) {
							bos.close();
						}
					} catch (final IOException e) {
					}
				}
			}
		}
	}

	/**
	 * This function create an objectOutputStream to save an object to a stream.
	 * This implementation prevent from creation of duplicated ObjectOutput
	 * Stream
	 * 
	 * @param output
	 *            the output stream where to serialize the object
	 * @param value
	 *            the object to save
	 * @param isEmptyFile
	 *            when the output stream point on an empty file creation of
	 *            stream header but this header in difficult to removed on read
	 *            of the complete file. Consequently when the file is empty the
	 *            StreamHeader It's created
	 * @throws IOException
	 */
	private static void writeLogEntry(final OutputStream output,
			final LogEntry value, final boolean isEmptyFile) throws IOException {

		if (output == null) {
			return;
		}

		// Only an empty file gets a stream header. Appends to a non-empty file write a reset
		// marker instead. This lets one ObjectInputStream, opened at the file start, read every
		// entry appended later.
		final ObjectOutput out = new ObjectOutputStream(output) {
			@Override
			protected void writeStreamHeader() {
				try {
					if (isEmptyFile) {
						super.writeStreamHeader();
					} else {
						this.reset();
					}
				} catch (final IOException e) {
				}
			}
		};
		try {
			out.writeObject(value);
		} finally {
			out.close();
		}
	}

}
