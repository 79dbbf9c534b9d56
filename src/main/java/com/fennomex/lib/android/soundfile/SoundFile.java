/*
 * Decodes an audio file into 16-bit PCM bytes with the platform MediaExtractor and MediaCodec.
 * getAudioFileInfo must run first: it checks the extension, selects the first audio track and
 * records its format, channel count and sample rate. init then starts a decoder for that format.
 * After that, readFile either decodes the whole file into mDecodedBytes, or repeated readBuffer
 * calls decode only as much as each read needs. Both paths share the byte counters and the
 * growable mDecodedBytes buffer. Frame counts are measured in getSamplesPerFrame() units taken
 * from the VConfig.
 */
package com.fennomex.lib.android.soundfile;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.fennomex.lib.android.plugin.AndroidAudioFileReader;
import com.fennomex.vengine.datatype.AudioConfig;
import com.fennomex.vengine.datatype.VConfig;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;

public class SoundFile {

	/**
	 * getAudioFileInfo returns Success or TranscodingNeeded only after an audio track has been
	 * found; the other values come from the file and extension checks before that.
	 */
	public static enum ReaderState {
		FileNotFound, InvalidExtension, UnsupportedFileFormat, TranscodingNeeded, Success
	}

	/**
	 * readFileOnDemand sets this status. readBuffer keeps decoding while it is InProgress or
	 * FormatChanged, and stops at Completed or Error.
	 */
	private enum DecoderReadingStatus {
		InProgress, FormatChanged, Completed, Error
	}

	private static final String TAG = "SoundFile";
	private static final int frameSize = 2; // Always assume 16bit
	private static final int sampleSizeInBits = frameSize * 8;

	private String mFileType;
	private int mFileSize;
	private int mAvgBitRate;
	private int mSampleRate;
	private int mChannels;
	private int mNumSamples; // total number of samples per channel in audio
								// file
	private ShortBuffer mDecodedSamples; // shared buffer with mDecodedBytes.
	private ByteBuffer mDecodedBytes; // mDecodedBytes.asShortBuffer() gives
										// mDecodedSamples
	private int mNumFrames;
	/**
	 * Samples per channel expected from the track's duration; decoding counts as complete once
	 * this many have been decoded.
	 */
	private int expectedNumSamples;
	private VConfig vConfig;
	private AndroidAudioFileReader.FileReaderInitListener fileReaderInitListener = null;
	private MediaFormat mediaFormat = null;
	private MediaCodec codec;
	private ByteBuffer[] inputBuffers;
	private ByteBuffer[] outputBuffers;
	/**
	 * Scratch copy of one decoder output chunk; it is reallocated whenever a chunk is larger than
	 * it.
	 */
	private byte[] tempBuf = null;
	private int sample_size;
	private long presentation_time;
	/**
	 * Compressed bytes taken from the extractor so far. They are compared with mFileSize for
	 * progress and for the growth estimate.
	 */
	private int tot_size_read = 0;
	/**
	 * Decoded PCM bytes produced so far, across all channels.
	 */
	private int totSizeReadFromDecoder = 0;
	private MediaCodec.BufferInfo info;
	/**
	 * Set once the end-of-stream input buffer has been queued, so no further input is fed.
	 */
	private boolean done_reading = false;
	private Boolean firstSampleData = true;
	private MediaExtractor extractor = null;
	private ByteBuffer littleEndianDecodedBytes;
	private DecoderReadingStatus decoderReadingStatus;
	/**
	 * Number of copyFromDecoder calls that returned data; the read cap is twice mNumFrames.
	 */
	private int readFrames = 0;
	/**
	 * Decoded bytes already handed to callers by copyFromDecoder.
	 */
	private int totBytesProcessed = 0;

	public static String[] getSupportedExtensions() {
		return new String[] { "mp3", "wav", "3gpp", "3gp", "amr", "aac", "m4a",
				"ogg" };
	}

	// Checks the file name against the supported extensions
	public static boolean isFilenameSupported(String filename) {
		// The match is case-sensitive, so "a.MP3" is rejected, whereas getAudioFileInfo lowercases
		// the name first.
		if (filename.length() < 4)
			return false;

		String[] extensions = getSupportedExtensions();
		for (String ext : extensions) {
			if (filename.endsWith("." + ext)) {
				return true;
			}
		}

		return false;
	}

	public String getFiletype() {
		return mFileType;
	}

	public int getFileSizeBytes() {
		return mFileSize;
	}

	public int getAvgBitrateKbps() {
		return mAvgBitRate;
	}

	public int getSampleRate() {
		return mSampleRate;
	}

	int getChannels() {
		return mChannels;
	}

	public int getNumSamples() { // totalsamples per channel
		return mNumSamples;
	}

	public int getNumFrames() {
		return mNumFrames;
	}

	/**
	 * Holds the timestamp, in microseconds, of the last sample queued to the decoder, so it
	 * reaches the track's end only after the whole file has been fed.
	 */
	public long getSongDuration() {
		return presentation_time;
	}

	public int getSamplesPerFrame() {
		return vConfig.getFftBufferSize();
	}

	/**
	 * The short view is created once and cached; it shares content with mDecodedBytes. The
	 * returned copy is read-only, so callers cannot change decoded data.
	 */
	ShortBuffer getSamples() {
		if (mDecodedSamples != null) {
			return mDecodedSamples.asReadOnlyBuffer();
		} else if (mDecodedBytes != null) {
			mDecodedSamples = mDecodedBytes.asShortBuffer();
			return mDecodedSamples.asReadOnlyBuffer();
		} else {
			return null;
		}
	}

	public SoundFile(VConfig vConfig) {
		this.vConfig = vConfig;
	}

	public AudioConfig getAudioConfig() {
		// Sample size and frame size are the fixed 16-bit, 2-byte values, and the frame rate
		// equals the sample rate.
		return new AudioConfig("PCM_SIGNED", 
				getSampleRate(),
				sampleSizeInBits,
				mChannels,
				frameSize,
				getSampleRate(),
				false);
	}

	public ReaderState getAudioFileInfo(File inputFile,
			AndroidAudioFileReader.FileReaderInitListener fileReaderInitListener)
			throws Exception {
		if (!inputFile.exists()) {
			return ReaderState.FileNotFound;
		}

		// "clip.MP3" splits to ["clip", "mp3"]. A name with no dot yields one element and is
		// rejected.
		final String[] files = inputFile.getName().toLowerCase().split("\\.");
		if (files.length < 2) {
			return ReaderState.InvalidExtension;
		}

		final String extension = files[files.length - 1];
		if (!Arrays.asList(getSupportedExtensions()).contains(extension)) {
			return ReaderState.UnsupportedFileFormat;
		}

		this.fileReaderInitListener = fileReaderInitListener;

		// An extractor left over from an earlier probe is released before a new one is created.
		if (extractor != null) {
			try {
				extractor.release();
				extractor = null;
			} catch (Exception e) {
				// Any exception thrown while closing, ignore it.
			}
		}
		String mime = null;
		extractor = new MediaExtractor();
		String[] type = inputFile.getPath().split("\\.");
		// Unlike the extension check, the stored type keeps its original case.
		mFileType = type[type.length - 1];
		mFileSize = (int) inputFile.length();
		extractor.setDataSource(inputFile.getPath());
		int numTracks = extractor.getTrackCount();
		// find and select the first audio track present in the file.
		int i;
		for (i = 0; i < numTracks; i++) {
			mediaFormat = extractor.getTrackFormat(i);
			mime = mediaFormat.getString(MediaFormat.KEY_MIME);
			if (mime.startsWith("audio/")) {
				extractor.selectTrack(i);
				break;
			}
		}
		// The loop reaches numTracks only when no track's MIME type starts with "audio/".
		if (i == numTracks) {
			throw new InvalidInputException("No audio track found in "
					+ inputFile);
		}
		mChannels = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
		mSampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);

		// Only raw mono input is usable without decoding; everything else, including raw stereo,
		// reports TranscodingNeeded.
		if (mime.compareTo(MediaFormat.MIMETYPE_AUDIO_RAW) == 0
				&& mChannels <= 1) {
			return ReaderState.Success;
		} else {
			return ReaderState.TranscodingNeeded;
		}
	}

	public void init() throws Exception {
		Log.i(TAG, "Input audio mediaFormat: " + mediaFormat.toString());
		// Requires a prior getAudioFileInfo with a non-null listener, because mediaFormat and the
		// listener come from that call.
		fileReaderInitListener
				.onStart(AndroidAudioFileReader.FileReaderInitListener.ActionType.Reader);

		// The duration is measured in microseconds
		expectedNumSamples = (int) ((mediaFormat
				.getLong(MediaFormat.KEY_DURATION)) / 1000000.0f * mSampleRate + 0.5f);
		codec = MediaCodec.createDecoderByType(mediaFormat
				.getString(MediaFormat.KEY_MIME));
		codec.configure(mediaFormat, null, null, 0);
		codec.start();
		inputBuffers = codec.getInputBuffers();
		outputBuffers = codec.getOutputBuffers();
		info = new MediaCodec.BufferInfo();
		// The buffer starts at 1 MB and is replaced by a larger one through
		// allocateMemForDecodedBytes when a chunk does not fit.
		mDecodedBytes = ByteBuffer.allocate(1 << 20);
		mDecodedBytes.order(ByteOrder.LITTLE_ENDIAN);
		// A new BufferInfo has size 0, so both buffers start empty and are grown on the first
		// output chunk.
		littleEndianDecodedBytes = ByteBuffer.allocate(info.size);
		tempBuf = new byte[info.size];
		decoderReadingStatus = DecoderReadingStatus.InProgress;
	}

	/**
	 * Runs one decode step: it queues at most one extractor sample, then drains at most one output
	 * chunk, appending it at mDecodedBytes' current position. It updates the frame count and
	 * returns the new status.
	 */
	private DecoderReadingStatus readFileOnDemand() throws IOException,
			InvalidInputException {
		int inputIndex = codec.dequeueInputBuffer(100);
		if (done_reading == false && inputIndex >= 0) {
			sample_size = extractor.readSampleData(inputBuffers[inputIndex], 0);
			if (firstSampleData
					&& mediaFormat.getString(MediaFormat.KEY_MIME).equals(
							"audio/mp4a-latm")
					&& sample_size == 2) {
				// Skip a 2-byte first sample of AAC input
				extractor.advance();
				tot_size_read += sample_size;
			} else if (sample_size < 0) {
				codec.queueInputBuffer(inputIndex, 0, 0, -1,
						MediaCodec.BUFFER_FLAG_END_OF_STREAM);
				done_reading = true;
			} else {
				presentation_time = extractor.getSampleTime();
				codec.queueInputBuffer(inputIndex, 0, sample_size,
						presentation_time, 0);
				extractor.advance();
				tot_size_read += sample_size;
			}
			firstSampleData = false;
		}

		// The timeout is in microseconds, so a step that has no output ready returns almost at
		// once.
		int res = codec.dequeueOutputBuffer(info, 100);
		if (res >= 0 && info.size > 0) {
			if (tempBuf.length < info.size) {
				tempBuf = new byte[info.size];
			}
			outputBuffers[res].get(tempBuf, 0, info.size);
			outputBuffers[res].clear();
			// If growing fails, the step reports Error, which makes readBuffer release the
			// decoder.
			if (mDecodedBytes.remaining() < info.size) {
				if (!allocateMemForDecodedBytes())
					return decoderReadingStatus = DecoderReadingStatus.Error;
			}
			if (littleEndianDecodedBytes.limit() < info.size) {
				littleEndianDecodedBytes = ByteBuffer.allocate(info.size);
			}
			// The bytes are copied unchanged; the byte order affects only multi-byte reads from
			// this buffer.
			littleEndianDecodedBytes.put(tempBuf, 0, info.size);
			littleEndianDecodedBytes.order(ByteOrder.LITTLE_ENDIAN);
			byte[] littleEndianDecodedBytesArray = littleEndianDecodedBytes
					.array();
			mDecodedBytes.put(littleEndianDecodedBytesArray, 0, info.size);
			littleEndianDecodedBytes.clear();

			codec.releaseOutputBuffer(res, false);
			totSizeReadFromDecoder += info.size;

			updateFrameCount();
			decoderReadingStatus = DecoderReadingStatus.InProgress;
		} else {
			if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				outputBuffers = codec.getOutputBuffers();
				Log.i(TAG, "Output buffers changed... ");
				return decoderReadingStatus = DecoderReadingStatus.FormatChanged;
			} else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				Log.i(TAG, "Format changed: " + codec.getOutputFormat());
				return decoderReadingStatus = DecoderReadingStatus.FormatChanged;
			}
		}
		// The end-of-stream flag stays in info from the last dequeue. Otherwise, decoded bytes /
		// (channels × 2) is compared with the expected count; for example, 352800 stereo bytes
		// give 88200 samples.
		if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
				|| (totSizeReadFromDecoder / (mChannels * 2)) >= expectedNumSamples) {
			decoderReadingStatus = DecoderReadingStatus.Completed;
		}
		return decoderReadingStatus;
	}

	/**
	 * Decodes the whole file in one loop, reporting progress to the listener, then rewinds
	 * mDecodedBytes so the decoded data can be read from the start.
	 */
	public void readFile() throws IOException, InvalidInputException {
		while (true) {
			int inputIndex = codec.dequeueInputBuffer(100);
			if (done_reading == false && inputIndex >= 0) {
				sample_size = extractor.readSampleData(
						inputBuffers[inputIndex], 0);
				if (firstSampleData
						&& mediaFormat.getString(MediaFormat.KEY_MIME).equals(
								"audio/mp4a-latm")
						&& sample_size == 2) {
					// Skip a 2-byte first sample of AAC input
					extractor.advance();
					tot_size_read += sample_size;
				} else if (sample_size < 0) {
					codec.queueInputBuffer(inputIndex, 0, 0, -1,
							MediaCodec.BUFFER_FLAG_END_OF_STREAM);
					done_reading = true;
				} else {
					presentation_time = extractor.getSampleTime();
					codec.queueInputBuffer(inputIndex, 0, sample_size,
							presentation_time, 0);
					extractor.advance();
					tot_size_read += sample_size;
					// Report progress as a fraction of the file size; stop if the listener cancels
					if (fileReaderInitListener != null
							&& !fileReaderInitListener
									.onProgress(
											AndroidAudioFileReader.FileReaderInitListener.ActionType.Reader,
											(float) tot_size_read
													/ (float) mFileSize)) {
						// A false return from onProgress cancels decoding. The extractor and codec
						// are released, and the frame count and bitrate are left un-updated.
						extractor.release();
						extractor = null;

						codec.stop();
						codec.release();
						return;
					}
				}
				firstSampleData = false;
			}

			int res = codec.dequeueOutputBuffer(info, 100);
			if (res >= 0 && info.size > 0) {
				if (tempBuf.length < info.size) {
					tempBuf = new byte[info.size];
				}
				outputBuffers[res].get(tempBuf, 0, info.size);
				outputBuffers[res].clear();
				if (mDecodedBytes.remaining() < info.size) {
					if (!allocateMemForDecodedBytes())
						break;
				}
				mDecodedBytes.put(tempBuf, 0, info.size);
				totSizeReadFromDecoder += info.size;

				codec.releaseOutputBuffer(res, false);
			} else {
				if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
					outputBuffers = codec.getOutputBuffers();
					Log.i(TAG, "Output buffers changed... ");
				} else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					Log.i(TAG, "Format changed: " + codec.getOutputFormat());
				}
			}
			// This path measures completion by the buffer position, which equals the total decoded
			// bytes because nothing is consumed during readFile.
			if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
					|| (mDecodedBytes.position() / (mChannels * 2)) >= expectedNumSamples) {
				break;
			}
		}

		updateFrameCount();
		mDecodedBytes.rewind();
		mDecodedBytes.order(ByteOrder.LITTLE_ENDIAN);
		// Example: a 1,000,000-byte file holding 441000 samples at 44100 Hz gives 8,000,000 × 0.1
		// / 1000 = 800 kbps.
		mAvgBitRate = (int) ((mFileSize * 8) * ((float) mSampleRate / mNumSamples) / 1000);
		onFinishReading();
	}

	/**
	 * Leaves extractor null, so it must run only once per decode.
	 */
	private void onFinishReading() {
		extractor.release();
		extractor = null;

		codec.stop();
		codec.release();
	}

	private void updateFrameCount() {
		// Ceiling division: 88200 samples with 1024 per frame gives 86 frames with remainder 136,
		// so mNumFrames becomes 87.
		mNumSamples = totSizeReadFromDecoder / (mChannels * 2); // totalsamples
																// per channel
		mNumFrames = mNumSamples / getSamplesPerFrame(); // totalframes
		if (mNumSamples % getSamplesPerFrame() != 0) {
			mNumFrames++;
		}
	}

	/**
	 * Decodes more until more than buf_size bytes are pending or decoding has ended, then returns
	 * at most one frame's worth through copyFromDecoder.
	 */
	public int readBuffer(byte[] buffer, int seekPos, int buf_size)
			throws IOException, InvalidInputException {
		int totBytesRem = totSizeReadFromDecoder - totBytesProcessed;
		while (totBytesRem <= buf_size) {
			if (decoderReadingStatus == DecoderReadingStatus.InProgress
					|| decoderReadingStatus == DecoderReadingStatus.FormatChanged) {
				if (totBytesRem > 0) {
					if (tempBuf.length < totBytesRem) {
						tempBuf = new byte[totBytesRem + 1];
					}
					// Moves the unread tail to the front of mDecodedBytes, so the next step
					// appends right after it instead of growing the buffer indefinitely.
					mDecodedBytes.get(tempBuf, 0, totBytesRem);
					mDecodedBytes.position(0);
					mDecodedBytes.put(tempBuf, 0, totBytesRem);
				}
				readFileOnDemand();

				// Resets the read point to the compacted unread bytes that copyFromDecoder takes
				// next.
				mDecodedBytes.position(0);
				totBytesRem = totSizeReadFromDecoder - totBytesProcessed;
				if (decoderReadingStatus == DecoderReadingStatus.Completed
						|| decoderReadingStatus == DecoderReadingStatus.Error) {
					// Release decoder
					onFinishReading();
					break;
				}
			} else if (decoderReadingStatus == DecoderReadingStatus.Completed
					|| decoderReadingStatus == DecoderReadingStatus.Error) {
				break;
			}
		}

		return copyFromDecoder(buffer);
	}

	/**
	 * Returns -1 when nothing is pending or the read cap is exceeded; otherwise it returns the
	 * number of bytes copied into buffer.
	 */
	private int copyFromDecoder(byte[] buffer) {
		if (readFrames > (mNumFrames) * 2) {
			Log.i(TAG, "Read max frames: " + readFrames);
			return -1;
		}
		int remBytes = totSizeReadFromDecoder - totBytesProcessed;
		if (remBytes <= 0) {
			Log.i(TAG, "Read all bytes... ");
			return -1;
		}
		readFrames++;
		// The byte count is capped at the getSamplesPerFrame() value: with 1000 bytes pending and
		// 512 per frame, calls return 512 and then 488.
		if (remBytes > getSamplesPerFrame()) {
			remBytes = getSamplesPerFrame();
		}
		mDecodedBytes.get(buffer, 0, remBytes);
		totBytesProcessed += remBytes;
		return remBytes;
	}

	private boolean allocateMemForDecodedBytes() {
		int prevCapacity = mDecodedBytes.position();
		// Scales the bytes decoded so far by fileSize / compressed bytes read, plus 20%. Example:
		// 1 MB decoded after reading a tenth of the file gives 10 MB × 1.2 = 12 MB.
		int estTotCapacity = (int) (prevCapacity
				* ((double) mFileSize / tot_size_read) * 1.2);
		// Grow by at least the current output chunk plus 5 MB
		if (estTotCapacity - prevCapacity < (info.size + (5 * (1 << 20))))
			estTotCapacity = prevCapacity + info.size + (5 * (1 << 20));
		ByteBuffer tempBuffer = null;
		// An OutOfMemoryError only triggers another attempt with the same size; tempBuffer stays
		// null if all 10 attempts fail.
		for (int i = 0; i < 10; i++) { // Retry up to 10 times
			try {
				tempBuffer = ByteBuffer.allocate(estTotCapacity);
			} catch (OutOfMemoryError e) { // Try to allocate memory in next try
				continue;
			}
			break;
		}
		if (tempBuffer == null) // Every allocation attempt failed
			return false;
		else {
			// Rewind so the whole decoded content is copied to tempBuffer
			mDecodedBytes.rewind();
			// mDecodedBytes was never flipped, so its limit is its capacity and the whole old
			// buffer is copied.
			tempBuffer.put(mDecodedBytes);
			mDecodedBytes = tempBuffer;
			// Restores the write point so the next chunk is appended after the existing data.
			mDecodedBytes.position(prevCapacity);
		}

		return true;
	}

	@SuppressWarnings("serial")
	private class InvalidInputException extends Exception {
		InvalidInputException(String msg) {
			super(msg);
		}
	}
}
