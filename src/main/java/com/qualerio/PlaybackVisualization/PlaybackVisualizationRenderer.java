package com.qualerio.PlaybackVisualization;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Handler;
import android.util.Pair;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.qualerio.AudioPlayer.AudioPlayer;
import com.qualerio.AudioPlayer.AudioPlayerModule;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import main.java.com.mindscapehq.android.raygun4android.RaygunClient;

public class PlaybackVisualizationRenderer implements GLSurfaceView.Renderer {
  private Handler flingingHandler;
  private String filePath;

  private final float[] MODEL_MATRIX = new float[16];
  private final float[] VIEW_MATRIX = new float[16];
  private final float[] PROJECTION_MATRIX = new float[16];
  private final float[] MVP_MATRIX = new float[16];

  private FloatBuffer triangleVertices;

  private float[] triangleVerticesData;
  private Semaphore triangleVerticesDataSemaphore;

  /**
   * How many bytes per float.
   */
  private final int NUM_BYTES_IN_FLOAT = 4;

  /** x,y */
  private final int NUM_BYTES_PER_VERTEX = 2 * NUM_BYTES_IN_FLOAT;

  private final String VERTEX_SHADER =
      "uniform mat4 u_MVPMatrix;        \n"
      + "attribute vec4 a_Position;     \n"
      + "void main()                    \n"
      + "{                              \n"
      + "   gl_Position = u_MVPMatrix   \n"
      + "               * a_Position;   \n"
      + "}                              \n";

  private final String FRAGMENT_SHADER =
      "precision mediump float;         \n"
      + "uniform vec4 v_Color;          \n"
      + "void main()                    \n"
      + "{                              \n"
      + "   gl_FragColor = v_Color;     \n"
      + "}                              \n";

    /**
     * This will be used to pass in the transformation matrix.
     */
    private int mvpMatrixHandle;

    /**
     * This will be used to pass in model position information.
     */
    private int positionHandle;

    /**
     * This will be used to pass in the color information.
     */
    private int colorHandle;


    /**
     * Understanding vertex count:
     * Each audio sample of the visualization produces two vertices, (i, value) and (i, 0).
     * Visualization is drawn using drawarrays using GL_TRIANGLE_STRIP, once as is and once
     * mirrored along y = 0 (only valid values are positive).
     *
     * For example: vertex0 = (0, y0), vertex1 = (0, 0), vertex2 = (1, y1), vertex3 = (1, 0), vertex4 = (2, y2), vertex5 = (2, 0)...
     */
    private final int VERTICES_PER_SAMPLE = 4;

    /**
     * The max audio value is Short.MAX_VALUE (32,767); the min audio value is 1 / 100th of it.
     *
     * Representation of audio line in gpu coordinates.
     */
    private final float MAX_AUDIO_VALUE = Short.MAX_VALUE;
    private final float MIN_AUDIO_VALUE = MAX_AUDIO_VALUE * 0.01f;

    private final float RADIUS = 0.02f;

    /**
     * Conversion metric to move between microseconds and seconds.
     */
    private final double MICROSECONDS_IN_SECOND = 1e6;

    /**
     * Number of decode iterations before the decoded data is pushed to the renderer.
     */
    private final int BUFFER_UPDATE_INTERVAL = 25;

    /**
     * Used to dispatch events to JS.
     */
    private ReactContext reactContext;

    /**
     * Reference to the AudioPlayer module.
     */
    private AudioPlayer player;

    /**
     * The number of audio data points that we are actually using.
     */
    private int numDataPoints = 0;

    private boolean buildVersionLessThanLollipop;

    /**
     * Dynamically calculated from the audio duration.
     */
    private int samplesPerSecond;

    /** The scaling factor for the audio value. */
    private final float SCALING_VISUALIZATION_FACTOR = 2.5f;

    /** React view tag that receives the events. */
    private int viewId;

    /** Indicator marking the playback position. */
    private PositionIndicator positionIndicator;

    /** Used to keep track of if the background color needs to be redrawn. */
    private boolean backgroundColorShouldUpdate;

    private float[] backgroundColor = {74f / 255f, 144f / 255f, 226f / 255f, 1f};

    private float[] strokeColor;

    private float xScale;

    private boolean isFlinging;
    private boolean isScrolling;

    private float audioXPosition;

    private float currentScrubbingPosition;
    private float currentVelocity;

    private long previousFlingUpdateTime;


    private final int MINIMUM_POINTS_PER_SECOND_TO_CONTINUE_FLINGING = 10;

    /** Variables connected to fling behavior. */
    private int xDistanceDeltaFactor;
    private int xSpeedDecayFactor;

    /**
     * 8 bytes for the duration written with writeDouble plus 4 bytes for the point count written
     * with writeInt.
     */
    private final int VISUALIZATION_FILE_HEADER_SIZE = 12;

    private float[] windowColor;

    /** The max location of the visualization */
    private float maxXLocation;

    /** Interval in milliseconds between scrubbing events sent while flinging. */
    private int flingUpdateMilliDelay = 100;

    public void setFilePath(String filePath) {
      this.filePath = filePath;
      // Each call starts a new loader thread for the new path.
      loadAudioInBackgroundThread();
    }

    public PlaybackVisualizationRenderer(float positionIndicatorScale, ReactContext reactContext) {
      this.reactContext = reactContext;

      this.player = reactContext.getNativeModule(AudioPlayerModule.class).player;
      this.backgroundColorShouldUpdate = false;
      this.numDataPoints = 0;
      // Alpha 0 keeps the waveform invisible until setStrokeColor is called.
      this.strokeColor = new float[]{1f, 1f, 1f, 0f};

      this.audioXPosition = 0f;
      this.currentScrubbingPosition = 0f;
      positionIndicator = new PositionIndicator(RADIUS, positionIndicatorScale);

      // Create an initial triangleVerticesData that is empty.
      triangleVerticesData = new float[0];
      // Empty until a duration is known and initializePrivateDataBasedOnDuration sizes the real
      // buffer.
      triangleVertices = ByteBuffer.allocateDirect(triangleVerticesData.length * NUM_BYTES_IN_FLOAT)
              .order(ByteOrder.nativeOrder())
              .asFloatBuffer();

      // One permit, so it works as a mutex between the loader thread and the GL thread over
      // triangleVerticesData and numDataPoints.
      triangleVerticesDataSemaphore = new Semaphore(1);
      // getInputBuffer and getOutputBuffer exist only from Lollipop on. Older devices index into
      // buffer arrays fetched from the codec.
      buildVersionLessThanLollipop = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
      isFlinging = false;
      isScrolling = false;
  }

  public void setBackgroundColor(float[] backgroundColor) {
    this.backgroundColor = backgroundColor;
    this.backgroundColorShouldUpdate = true;
  }

  public void setStrokeColor(float[] strokeColor) {
    this.strokeColor = strokeColor;
  }

  public void setPositionIndicatorColor(float[] positionIndicatorColor) {
    positionIndicator.setColor(positionIndicatorColor);
  }

  public void setWindowColor(float[] windowColor) {
    this.windowColor = windowColor;
  }

  private Thread loadingAudioThread;

  public void setViewId(int viewId) {
    this.viewId = viewId;
  }

  public void invalidateLoadingThread() {
    // The loader stops at its next loop check or semaphore acquire. Before a file path there is
    // no loader.
    if (this.loadingAudioThread != null) {
      this.loadingAudioThread.interrupt();
    }
  }

  public void scrollVisualization(float dx) {
    // A new scroll cancels pending fling steps, and the cancelled fling is no longer flinging.
    if (isFlinging) {
      flingingHandler.removeCallbacksAndMessages(null);
      isFlinging = false;
    }

    final float SENSITIVITY_FACTOR = 0.7f;
    float xScale = this.xScale * SENSITIVITY_FACTOR;

    isScrolling = true;
    currentScrubbingPosition += dx * xScale;
    // Keeps the scrub position within the visualization, [0, maxXLocation].
    currentScrubbingPosition = Math.min(Math.max(currentScrubbingPosition, 0f), maxXLocation);

    dispatchOnScrubbing();
  }

  public void flingVisualization(float flingVelocityX) {
    // new Handler() binds to the calling thread's Looper, so flings must start on a Looper thread.
    // The runnable and scroll cancellation then run there.
    flingingHandler = new Handler();

    final Runnable handleFlingUpdate = new Runnable() {
      @Override
      public void run() {
        float dx = currentVelocity / xDistanceDeltaFactor;
        currentScrubbingPosition -= dx * xScale;
        currentScrubbingPosition = Math.min(Math.max(currentScrubbingPosition, 0f), maxXLocation);

        // Decay the velocity, and wait.
        currentVelocity = currentVelocity - currentVelocity / xSpeedDecayFactor;
        dispatchWhileFling();

        // The fling stops once velocity falls below 10 or the position is clamped to either end.
        if (Math.abs(currentVelocity) < MINIMUM_POINTS_PER_SECOND_TO_CONTINUE_FLINGING
                || currentScrubbingPosition == 0
                || currentScrubbingPosition == maxXLocation) {
          // Cleared before endScrubbing, which seeks only when not flinging.
          isFlinging = false;
          endScrubbing();
        } else {
          // Next fling step in 30 ms.
          flingingHandler.postDelayed(this, 30);
        }
      }
    };

    // Time in 100 ms buckets. dispatchWhileFling sends an event only when the bucket changes, so
    // the 30 ms fling steps yield about one event per 100 ms.
    previousFlingUpdateTime = System.currentTimeMillis() / flingUpdateMilliDelay;
    isFlinging = true;
    currentVelocity = flingVelocityX;

    flingingHandler.post(handleFlingUpdate);
  }

  /**
   * During a fling this returns without seeking; the fling runnable calls it again after clearing
   * isFlinging.
   */
  public void endScrubbing() {
    // The fling handler ends the scrubbing by calling endScrubbing within.
    if (!isFlinging) {
      isScrolling = false;
      // Converts the scrub position back to time by its fraction of maxXLocation. Before any
      // duration has set maxXLocation there is no time to seek to.
      if (maxXLocation > 0f) {
        player.seek((currentScrubbingPosition) * player.getDuration() / maxXLocation);
      }
      dispatchOnScrubbingEnded();
    }
  }

  private void loadAudioInBackgroundThread() {
    loadingAudioThread = new Thread(new Runnable() {
      @Override
      public void run() {
        // Uses the audio priority so decoding keeps up with the view.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        // If there is a valid cached visualization file, we return.
        if (loadCachedVisualization()) {
          return;
        }

        // Otherwise we regenerate from source.
        File checkValidFile = new File(filePath);
        boolean isAudioFileAvailable = checkValidFile.isFile();

        if (!isAudioFileAvailable) {
          dispatchOnInitializeAudioFailed();
          numDataPoints = 0;
          return;
        }

        Pair<MediaExtractor, FileInputStream> mediaExtractorPair = getMediaExtractor(filePath);

        if (mediaExtractorPair == null) {
          dispatchOnInitializeAudioFailed();

          numDataPoints = 0;
          return;
        }

        MediaExtractor extractor = mediaExtractorPair.first;
        MediaCodec decoder = null;

        if (extractor == null) {
          dispatchOnInitializeAudioFailed();
          numDataPoints = 0;
          return;
        }

        try {
          extractor.selectTrack(0);

          MediaFormat oformat = extractor.getTrackFormat(0);
          double duration = oformat.getLong(MediaFormat.KEY_DURATION) / MICROSECONDS_IN_SECOND;
          initializePrivateDataBasedOnDuration(duration);

          // Initialize the state specific to pulling data out of the audio input stream. The
          // decoder interleaves the channels, so a point takes the samples of every channel.
          float downsampleFactor = ((float) oformat.getInteger(MediaFormat.KEY_SAMPLE_RATE) * oformat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) / samplesPerSecond);
          decoder = MediaCodec.createDecoderByType(oformat.getString(MediaFormat.KEY_MIME));
          decoder.configure(oformat, null, null, 0);
          decoder.start();

          ByteBuffer[] codecInputBuffers = null;
          ByteBuffer[] codecOutputBuffers = null;

          if (buildVersionLessThanLollipop) {
            codecInputBuffers = decoder.getInputBuffers();
            codecOutputBuffers = decoder.getOutputBuffers();
          }

          MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

          int currentSample = 0;
          int index = 0;
          int highestIndex = 0;
          float currentRMS = 0;

          int numPointsRendered = 0;

          boolean sawInputEOS = false;

          int decodeIterationsSinceUpdate = 0;

          float[] tempTriangleVerticesData = new float[triangleVerticesData.length];

          // Ends at end of stream (break) or on interrupt. An interrupt also makes the next
          // semaphore acquire throw, which returns without saving.
          while (!loadingAudioThread.isInterrupted()) {
            if (!sawInputEOS) {
              sawInputEOS = pushAudioDataIntoInputBuffer(extractor, decoder, codecInputBuffers);
            }

            // The timeout is in microseconds, 10 ms.
            int res = decoder.dequeueOutputBuffer(info, 10000);

            // If there is valid data..
            if (res >= 0) {
              ByteBuffer outputBuffer;

              if (buildVersionLessThanLollipop) {
                outputBuffer = codecOutputBuffers[res];
              } else {
                outputBuffer = decoder.getOutputBuffer(res);
              }

              int outdatasize = info.size;
              outputBuffer.position(info.offset);
              outputBuffer.limit(info.offset + outdatasize);

              if (outputBuffer.limit() > 0) {
                // Push the data out of the outputBuffer, and into tempTriangleVerticesData.
                while (outputBuffer.hasRemaining()) {
                  // Accumulate the squared sample for the RMS.
                  float val = outputBuffer.getShort();
                  currentRMS += val * val;

                  // If enough samples for one point have been read, we update.
                  if (++currentSample == (int)downsampleFactor) {
                    currentRMS = (float) (Math.sqrt(currentRMS / outputBuffer.limit()) * SCALING_VISUALIZATION_FACTOR);

                    // Clamp to a minimum so that quiet audio still shows a line.
                    currentRMS = Math.max(currentRMS, MIN_AUDIO_VALUE);

                    index = VERTICES_PER_SAMPLE * numPointsRendered;
                    tempTriangleVerticesData[index] = numPointsRendered;
                    tempTriangleVerticesData[index + 1] = currentRMS;
                    tempTriangleVerticesData[index + 2] = numPointsRendered;
                    tempTriangleVerticesData[index + 3] = 0f;
                    // Track the last index written.
                    index += VERTICES_PER_SAMPLE - 1;
                    numPointsRendered++;
                    currentRMS = 0;
                    currentSample = 0;
                  }
                }
              }
              decoder.releaseOutputBuffer(res, false);

              // Reached EOF.
              if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                // Publishes the remaining points before leaving the loop.
                pushAudioDataIntoTriangleVerticesData(highestIndex, index, numPointsRendered, tempTriangleVerticesData);
                break;
              }
            } else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
              if (buildVersionLessThanLollipop) {
                codecOutputBuffers = decoder.getOutputBuffers();
              }
            }

            // Every 25 loop passes the points decoded so far are published, so the waveform grows
            // on screen while decoding continues.
            if (decodeIterationsSinceUpdate == BUFFER_UPDATE_INTERVAL) {
              pushAudioDataIntoTriangleVerticesData(highestIndex, index, numPointsRendered, tempTriangleVerticesData);
              // The next partial copy starts just after the last slot already published.
              highestIndex = index;
              decodeIterationsSinceUpdate = 0;
            }

            decodeIterationsSinceUpdate++;
          }

          // Update the number of points that are rendered.
          numDataPoints = numPointsRendered;

          // Writes the cache that loadCachedVisualization reads on the next load of this file.
          saveVisualization(duration);
        } catch (InterruptedException e) {
          return;
        } catch (Exception e) {
          // CodecException and its diagnostic fields exist only from API 21.
          if (Build.VERSION.SDK_INT >= 21 && e instanceof MediaCodec.CodecException) {
            final MediaCodec.CodecException ex = (MediaCodec.CodecException) e;
            List<String> tags = new ArrayList<>();
            Map<String, Object> context = new HashMap<>();

            context.put("diagnosticInfo", ex.getDiagnosticInfo());
            context.put("errorCode", ex.getErrorCode());
            context.put("isRecoverable", ex.isRecoverable());
            context.put("isTransient", ex.isTransient());

            RaygunClient.send(ex, tags, context);
          } else {
            RaygunClient.send(e);
          }
          FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
          if (decoder != null) {
            decoder.release();
          }
          extractor.release();
          if (mediaExtractorPair.second != null) {
            try {
              mediaExtractorPair.second.close();
            } catch (Exception e) {
              RaygunClient.send(e);
            }
          }
        }
      }
    });
    loadingAudioThread.start();
  }

  private void saveVisualization(double duration) {
    File file = null;
    DataOutputStream outputStream = null;
    FileOutputStream outputStreamToFile = null;
    boolean semaphoreAcquired = false;

    try {
      file = getVisualizationFile();

      if (file == null) {
        return;
      }

      outputStreamToFile = new FileOutputStream(file);
      outputStream = new DataOutputStream(outputStreamToFile);

      // Write the duration and the number of points, then the points.
      outputStream.writeDouble(duration);
      outputStream.writeInt(numDataPoints);

      // Acquire the semaphore, and output.
      triangleVerticesDataSemaphore.acquire();
      semaphoreAcquired = true;

      // Only the amplitude of each point is saved: index 1, 5, 9… is the top vertex's y in the
      // four-float layout. The x values and the zero baseline are rebuilt on load.
      for (int i = 0, aboutToRead = 1; i < numDataPoints; i++, aboutToRead += VERTICES_PER_SAMPLE) {
        outputStream.writeFloat(triangleVerticesData[aboutToRead]);
      }
    } catch (InterruptedException ex) {
      // Removing the partial file keeps an interrupted save from being loaded later.
      if (file != null) {
        closeStreams(outputStreamToFile, outputStream);
        file.delete();
      }
    } catch (Exception ex) {
      RaygunClient.send(ex);
    } finally {
      if (semaphoreAcquired) {
        triangleVerticesDataSemaphore.release();
      }
      closeStreams(outputStreamToFile, outputStream);
    }
  }

  private boolean loadCachedVisualization() {
    File file = null;
    DataInputStream inputStream = null;
    FileInputStream inputStreamToFile = null;
    boolean semaphoreAcquired = false;

    try {
      file = getVisualizationFile();
      if (file == null || !file.exists()) {
        return false;
      }

      inputStreamToFile = new FileInputStream(file);
      inputStream = new DataInputStream(inputStreamToFile);

      // Check file size and make sure it's valid before reading it in.
      long visualizationFileSizeInBytes = file.length();

      // Read duration and initialize data structures before reading.
      double duration = inputStream.readDouble();
      numDataPoints = inputStream.readInt();

      // Checked before allocating and reading points. On failure the audio is decoded again, which
      // overwrites numDataPoints.
      if (!isVisFileSizeValid(visualizationFileSizeInBytes, numDataPoints)) {
        return false;
      }

      initializePrivateDataBasedOnDuration(duration);

      triangleVerticesDataSemaphore.acquire();
      semaphoreAcquired = true;

      // Read in the correct number of points from the file.
      for (int i = 0, index = 0; i < numDataPoints; i++, index += VERTICES_PER_SAMPLE) {
        triangleVerticesData[index] = i;
        triangleVerticesData[index + 1] = inputStream.readFloat();
        triangleVerticesData[index + 2] = triangleVerticesData[index];
        triangleVerticesData[index + 3] = 0;
      }
    } catch (Exception e) {
      // There was an error, so we regenerate from source.
      RaygunClient.send(e);
      return false;
    } finally {
      if (semaphoreAcquired) {
        triangleVerticesDataSemaphore.release();
      }
      closeStreams(inputStreamToFile, inputStream);
    }

    return true;
  }

  private File getVisualizationFile() {
    if (filePath == null) {
      return null;
    }

    // The cache sits next to the audio file under the same path plus a suffix.
    return new File(filePath + "_visualization");
  }

  /**
   * The wrapping data stream is closed before the file stream beneath it.
   */
  private void closeStreams(Closeable firstStreamToClose, Closeable secondStreamToClose) {
    try {
      if (secondStreamToClose != null) {
        secondStreamToClose.close();
      }
      if (firstStreamToClose != null) {
        firstStreamToClose.close();
      }
    } catch (IOException e) {
      RaygunClient.send(e);
    }
  }

  /**
   * Returns true only after the extractor has no more samples and an empty end-of-stream buffer
   * has been queued.
   */
  private boolean pushAudioDataIntoInputBuffer(MediaExtractor audioExtractor, MediaCodec audioDecoder, ByteBuffer[] codecInputBuffers) {
    boolean sawInputEOS = false;
    int inputBufIndex = audioDecoder.dequeueInputBuffer(10000);

    if (inputBufIndex >= 0) {
      ByteBuffer dstBuf;

      if (buildVersionLessThanLollipop) {
        dstBuf = codecInputBuffers[inputBufIndex];
        // Pre-Lollipop buffers are reused, so their position is reset before filling.
        dstBuf.position(0);
      } else {
        dstBuf = audioDecoder.getInputBuffer(inputBufIndex);
      }

      int sampleSize = audioExtractor.readSampleData(dstBuf, 0);

      if (sampleSize == -1) {
        sawInputEOS = true;
        audioDecoder.queueInputBuffer(inputBufIndex, 0, 0, 10000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
      } else {
        audioDecoder.queueInputBuffer(inputBufIndex, 0, sampleSize, 10000, 0);
        audioExtractor.advance();
      }
    }

    return sawInputEOS;
  }

  private void pushAudioDataIntoTriangleVerticesData(int startOfUpdateIndex, int highestIndex, int numPointsRendered, float[] tempTriangleVerticesData) throws InterruptedException {
    triangleVerticesDataSemaphore.acquire();
    // Copies indices startOfUpdateIndex + 1 through highestIndex inclusive. Index 0, the first
    // point's x, is never copied and relies on the fresh array already holding 0 there.
    for (int i = startOfUpdateIndex + 1; i <= highestIndex; i++) {
      triangleVerticesData[i] = tempTriangleVerticesData[i];
    }
    numDataPoints = numPointsRendered;
    triangleVerticesDataSemaphore.release();
  }

  /**
   * Falls back to a file descriptor if opening by path fails. The stream is returned so the caller
   * can close it after releasing the extractor. Returns null if both fail.
   */
  private Pair<MediaExtractor, FileInputStream> getMediaExtractor(String filePath) {
    MediaExtractor extractor = null;

    try {
      // Try to open in default way.
      extractor = new MediaExtractor();
      extractor.setDataSource(filePath);
    }
    catch (IOException ioex)
    {
      extractor = null;
    }

    if (extractor == null) {
      // Fall back to opening through a file descriptor.
      FileInputStream fis = null;

      try {
        File file = new File(filePath);
        fis = new FileInputStream(file);
        FileDescriptor fd = fis.getFD();
        extractor = new MediaExtractor();
        extractor.setDataSource(fd);
      }
      catch (IOException ioex)
      {
        RaygunClient.send(ioex);
        closeStreams(fis, null);
        return null;
      }

      return new Pair<>(extractor, fis);
    }

    return new Pair<>(extractor, null);
  }

  private void initializePrivateDataBasedOnDuration(double duration) throws InterruptedException {
    // Coarser point density and different fling tuning for longer audio: under 5 min 50 points/s,
    // under 20 min 20, under 40 min 10, otherwise 8.
    if (duration < 300) {
      // Here the duration is less than 5 minutes
      this.samplesPerSecond = 50;

      this.xScale = .01f;

      // Fling parameters that make sense for this timescale.
      this.xDistanceDeltaFactor = 17;
      this.xSpeedDecayFactor = 7;
    } else if (duration < 1200) {
      // Here the duration is less than 20 minutes...
      this.samplesPerSecond = 20;
      this.xScale = .005f;

      // Fling parameters that make sense for this timescale.
      this.xDistanceDeltaFactor = 15;
      this.xSpeedDecayFactor = 8;
    } else if (duration < 2400) {
      // Here the duration is less than 40 minutes...
      this.samplesPerSecond = 10;
      this.xScale = .01f;

      // Fling parameters that make sense for this timescale.
      this.xDistanceDeltaFactor = 8;
      this.xSpeedDecayFactor = 12;
    } else {
      this.samplesPerSecond = 8;
      this.xScale = .005f;

      // Fling parameters that make sense for this time scale.
      this.xDistanceDeltaFactor = 4;
      this.xSpeedDecayFactor = 15;
    }

    // Store 0 for every point (plus 10 extra seconds), and then update on the fly.
    int arraySize = (int) ((samplesPerSecond * duration * VERTICES_PER_SAMPLE) + (samplesPerSecond * 10 * VERTICES_PER_SAMPLE));

    // Swapped under the semaphore, so a frame never copies a new array into the old buffer.
    triangleVerticesDataSemaphore.acquire();
    this.triangleVerticesData = new float[arraySize];
    this.triangleVertices = ByteBuffer.allocateDirect(triangleVerticesData.length * NUM_BYTES_IN_FLOAT)
        .order(ByteOrder.nativeOrder()).asFloatBuffer();
    this.triangleVertices.put(triangleVerticesData).position(0);
    triangleVerticesDataSemaphore.release();

    // Same units as the playback position: seconds * points per second * xScale. For example, 60 s
    // at 50/s and 0.01 gives 30.
    this.maxXLocation = (float) duration * samplesPerSecond * xScale;
  }

  private int getVertexShaderHandle() {
    // Load in the vertex shader.
    int vertexShaderHandle = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);

    if (vertexShaderHandle != 0) {
      // Pass in the shader source.
      GLES20.glShaderSource(vertexShaderHandle, VERTEX_SHADER);

      // Compile the shader.
      GLES20.glCompileShader(vertexShaderHandle);

      // Get the compilation status.
      final int[] compileStatus = new int[1];
      GLES20.glGetShaderiv(vertexShaderHandle, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

      // If the compilation failed, delete the shader.
      if (compileStatus[0] == 0) {
        GLES20.glDeleteShader(vertexShaderHandle);
        vertexShaderHandle = 0;
      }
    }

    return vertexShaderHandle;
  }

  private int getFragmentShaderHandle() {
    // Load in the fragment shader shader.
    int fragmentShaderHandle = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);

    if (fragmentShaderHandle != 0) {
      // Pass in the shader source.
      GLES20.glShaderSource(fragmentShaderHandle, FRAGMENT_SHADER);

      // Compile the shader.
      GLES20.glCompileShader(fragmentShaderHandle);

      // Get the compilation status.
      final int[] compileStatus = new int[1];
      GLES20.glGetShaderiv(fragmentShaderHandle, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

      // If the compilation failed, delete the shader.
      if (compileStatus[0] == 0) {
        GLES20.glDeleteShader(fragmentShaderHandle);
        fragmentShaderHandle = 0;
      }
    }

    return fragmentShaderHandle;
  }


  /**
   * Draws the visualization.
   */
  private void drawVisualization() {
    // This multiplies the view matrix by the model matrix, and stores the result in the MVP matrix
    // (which currently contains model * view).
    Matrix.multiplyMM(MVP_MATRIX, 0, VIEW_MATRIX, 0, MODEL_MATRIX, 0);

    // This multiplies the modelview matrix by the projection matrix, and stores the result in the
    // MVP matrix (which now contains model * view * projection).
    Matrix.multiplyMM(MVP_MATRIX, 0, PROJECTION_MATRIX, 0, MVP_MATRIX, 0);
    GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, MVP_MATRIX, 0);

    // This draws the data written to
    // triangleVertices (triangle strip).
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, numDataPoints * 2);
  }

  private void setupCamera() {
    // Position the eye in front of the origin.
    final float eyeX = 0.0f;
    final float eyeY = 0.0f;
    // The eye sits just past z = 1 so geometry at z = 0 lies beyond the near plane at 1 and is not
    // clipped.
    final float eyeZ = 1.0f + 0.000001f;

    // We are looking toward the distance
    final float lookX = 0.0f;
    final float lookY = 0.0f;
    final float lookZ = -1.0f;

    // Set our up vector. This is where our head would be pointing were we holding the camera.
    final float upX = 0.0f;
    final float upY = 1.0f;
    final float upZ = 0.0f;

    // Set the view matrix. This matrix can be said to represent the camera position.
    // NOTE: In OpenGL 1, a ModelView matrix is used, which is a combination of a model and
    // view matrix. In OpenGL 2, we can keep track of these matrices separately if we choose.
    Matrix.setLookAtM(VIEW_MATRIX, 0, eyeX, eyeY, eyeZ, lookX, lookY, lookZ, upX, upY, upZ);
  }

  @Override
  public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
    setupCamera();

    // Load in the vertex shader.
    int vertexShaderHandle = getVertexShaderHandle();

    // Load in the fragment shader.
    int fragmentShaderHandle = getFragmentShaderHandle();

    // Create a program object and store the handle to it.
    int programHandle = GLES20.glCreateProgram();

    if (programHandle != 0) {
      // Bind the vertex shader to the program object.
      GLES20.glAttachShader(programHandle, vertexShaderHandle);

      // Bind the fragment shader to the program object.
      GLES20.glAttachShader(programHandle, fragmentShaderHandle);

      // Bind attributes
      GLES20.glBindAttribLocation(programHandle, 0, "a_Position");

      // Link the two shaders together into a program.
      GLES20.glLinkProgram(programHandle);

      // Get the link status.
      final int[] linkStatus = new int[1];
      GLES20.glGetProgramiv(programHandle, GLES20.GL_LINK_STATUS, linkStatus, 0);

      // If the link failed, delete the program.
      if (linkStatus[0] == 0) {
        GLES20.glDeleteProgram(programHandle);
        programHandle = 0;
      }
    }

    // Set program handles. These will later be used to pass in values to the program.
    mvpMatrixHandle = GLES20.glGetUniformLocation(programHandle, "u_MVPMatrix");
    positionHandle = GLES20.glGetAttribLocation(programHandle, "a_Position");
    colorHandle = GLES20.glGetUniformLocation(programHandle, "v_Color");

    // Tell OpenGL to use this program when rendering.
    GLES20.glUseProgram(programHandle);
  }

  @Override
  public void onSurfaceChanged(GL10 gl10, int width, int height) {
    // Set the OpenGL viewport to the same size as the surface.
    GLES20.glViewport(0, 0, width, height);

    // Create a new perspective projection matrix with a fixed unit frustum.
    final float left = -1.0f;
    final float right = 1.0f;
    final float bottom = -1.0f;
    final float top = 1.0f;
    final float near = 1.0f;
    final float far = 10.0f;

    // With near = 1 and the eye about 1 from z = 0, the visible x and y range at the waveform is
    // roughly -1 to 1.
    Matrix.frustumM(PROJECTION_MATRIX, 0, left, right, bottom, top, near, far);
  }

  @Override
  public void onDrawFrame(GL10 gl10) {
    // Update the color if necessary.
    if (backgroundColorShouldUpdate) {
      // glClearColor is only called after setBackgroundColor marks a change.
      backgroundColorShouldUpdate = false;

      float r = backgroundColor[0];
      float g = backgroundColor[1];
      float b = backgroundColor[2];
      float a = backgroundColor[3];
      GLES20.glClearColor(r, g, b, a);
    }

    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

    Matrix.setIdentityM(MODEL_MATRIX, 0);

    float xPosition;
    // While the user scrubs or flings the view follows the scrub position. Otherwise it follows
    // the player and syncs the scrub position, so the next scroll starts from the playback point.
    if (isScrolling || isFlinging) {
      xPosition = currentScrubbingPosition;
    } else {
      double curPosSeconds = player.currentPositionInSeconds();
      audioXPosition = (float) curPosSeconds * samplesPerSecond * xScale;
      xPosition = audioXPosition;
      currentScrubbingPosition = audioXPosition;
    }

    // translateM then scaleM gives x' = x * xScale - xPosition. At 12 s, 50/s and 0.01, xPosition
    // is 6 and point 600 lands at x = 0, the position indicator's place.
    Matrix.translateM(MODEL_MATRIX, 0, -xPosition, 0f, 0f);
    // A value of Short.MAX_VALUE maps to y = 1, the top of the unit frustum.
    Matrix.scaleM(MODEL_MATRIX, 0, xScale, 1f / MAX_AUDIO_VALUE, 1f);

    // Guard the vertex data while drawing.
    try {
      triangleVerticesDataSemaphore.acquire();
      // The whole array is copied into the direct buffer each frame under the semaphore. put
      // advances the position, so it is reset to 0 before glVertexAttribPointer reads from it.
      triangleVertices.put(triangleVerticesData).position(0);

      // Pass in the position information
      GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, NUM_BYTES_PER_VERTEX, triangleVertices);
      GLES20.glEnableVertexAttribArray(positionHandle);

      // Pass in the color information
      GLES20.glUniform4f(colorHandle, strokeColor[0], strokeColor[1], strokeColor[2], strokeColor[3]);


      // Render the upper half.
      drawVisualization();

      // Repeat the process for the mirrored bottom half.
      Matrix.rotateM(MODEL_MATRIX, 0, 180f, 1f, 0f, 0f);
      drawVisualization();


      // Draw the position indicator.
      Matrix.setIdentityM(MODEL_MATRIX, 0);
      // Identity model matrix keeps the indicator fixed at the centre while the waveform moves
      // under it.
      positionIndicator.draw(MVP_MATRIX, VIEW_MATRIX, MODEL_MATRIX, PROJECTION_MATRIX, colorHandle, mvpMatrixHandle, positionHandle);
    } catch (InterruptedException ex) {
      RaygunClient.send(ex);
    } finally {
      triangleVerticesDataSemaphore.release();
    }
  }

  private void dispatchOnInitializeAudioFailed() {
    reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
        this.viewId,
        "onInitializeAudioFailed",
        null);
  }

  private void dispatchOnScrubbing() {
    WritableMap event = Arguments.createMap();
    // The guard avoids dividing by zero before any duration has set maxXLocation.
    double currentTime = maxXLocation > 0f ? currentScrubbingPosition * player.getDuration() / this.maxXLocation : 0;
    event.putDouble("currentTime", currentTime);
    reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
        this.viewId,
        "onScrubbing",
        event);
  }

  private void dispatchOnScrubbingEnded() {
    reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
        this.viewId,
        "onScrubbingEnded",
        null);
  }

  private void dispatchWhileFling() {
    WritableMap event = Arguments.createMap();
    double currentTime = maxXLocation > 0f ? currentScrubbingPosition * player.getDuration() / this.maxXLocation : 0;

    long currentFlingTime = System.currentTimeMillis() / flingUpdateMilliDelay;
    if (currentFlingTime != previousFlingUpdateTime) {
      event.putDouble("currentTime", currentTime);

      reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
              this.viewId,
              "onScrubbing",
              event);
    }
    previousFlingUpdateTime = currentFlingTime;
  }


  private boolean isVisFileSizeValid(long visFileSize, int numDataPoints) {
    // Expects exactly the 12-byte header plus 4 bytes per point. For example, 100 points must give
    // a file of 412 bytes; any other length sends loading back to decoding the audio.
    return visFileSize == ((numDataPoints * NUM_BYTES_IN_FLOAT) + VISUALIZATION_FILE_HEADER_SIZE);
  }
}
