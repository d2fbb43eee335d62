/*
 * Runs one of several blocking jobs chosen by kind, each on the payload it was built with: caching
 * an odd-one-out picture set, topping the picture cache up to five, opening a text classification
 * session, setting a state to true, requesting focus, topping the ringtone cache up to eight, or
 * downloading an APK. invoke builds a fresh instance through create and runs invokeSuspend on it,
 * which does all the work synchronously. The download jobs follow one pattern: delete leftovers,
 * request through the session's client, write to a temporary name, validate, and only then rename
 * into place. This means readers never see a half-written file. Checked exceptions leave through
 * rethrow.
 */
package unnamed;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.textclassifier.TextClassificationContext;
import android.view.textclassifier.TextClassificationManager;
import android.view.textclassifier.TextClassifier;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.coroutines.Continuation;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.ConstantsKt;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.serialization.json.Json;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class OddOneOutTask extends SuspendLambda {
   /**
    * Kinds 0 to 5 pick specific jobs, and any other value runs the APK download. create casts
    * payload to the type that the kind expects.
    */
   public final byte kind;
   public final Object payload;

   public OddOneOutTask(Object payload, Continuation completion, byte kind) {
      super(2, completion);
      this.kind = kind;
      this.payload = payload;
   }

   @Override
   public final Object invoke(Object scope, Object completion) {
      byte kind = this.kind;
      Unit unit = Unit.INSTANCE;
      CoroutineScope coroutineScope = (CoroutineScope) scope;
      Continuation continuation = (Continuation) completion;
      switch (kind) {
         case 0:
            return ((OddOneOutTask) this.create(continuation, coroutineScope)).invokeSuspend(unit);
         case 1:
            return ((OddOneOutTask) this.create(continuation, coroutineScope)).invokeSuspend(unit);
         case 2:
            return ((OddOneOutTask) this.create(continuation, coroutineScope)).invokeSuspend(unit);
         case 3:
            ((OddOneOutTask) this.create(continuation, coroutineScope)).invokeSuspend(unit);
            return unit;
         case 4:
            return ((OddOneOutTask) this.create(continuation, coroutineScope)).invokeSuspend(unit);
         case 5:
            ((OddOneOutTask) this.create(continuation, coroutineScope)).invokeSuspend(unit);
            return unit;
         default:
            return ((OddOneOutTask) this.create(continuation, coroutineScope)).invokeSuspend(unit);
      }
   }

   @Override
   public final Continuation create(Continuation completion, Object value) {
      byte kind = this.kind;
      Object payload = this.payload;
      switch (kind) {
         case 0:
            return new OddOneOutTask((CacheFileLoader) payload, completion, (byte) 0);
         case 1:
            return new OddOneOutTask((CacheFileLoader) payload, completion, (byte) 1);
         case 2:
            return new OddOneOutTask((ha1) payload, completion, (byte) 2);
         case 3:
            return new OddOneOutTask((MutableState) payload, completion, (byte) 3);
         case 4:
            return new OddOneOutTask((ApiSession) payload, completion, (byte) 4);
         case 5:
            return new OddOneOutTask((TimePickerState) payload, completion, (byte) 5);
         default:
            return new OddOneOutTask((UpdateRequest) payload, completion, (byte) 6);
      }
   }

   @Override
   public final Object invokeSuspend(Object result) {
      try {
         byte kind = this.kind;
         switch (kind) {
            case 0: {
               // A failure carried by the resumed result is rethrown before any side effect; every
               // branch starts this way.
               ResultUtils.throwOnFailure(result);
               CacheFileLoader loader = (CacheFileLoader) this.payload;
               Json json = loader.json;
               ApiSession session = loader.session;
               File directory = loader.directory;
               // Removes what the kind-1 filter selects, recursively. listFiles returns null for a
               // missing or unreadable directory, hence the check.
               File[] leftovers = directory.listFiles(new TempFileFilter((byte) 1));
               if (leftovers != null) {
                  for (File leftover : leftovers) {
                     FilesKt.deleteRecursively(leftover);
                  }
               }

               int fetched;
               // If a set is already available on disk, nothing is fetched and the job returns 0.
               if (loader.loadSets() == null) {
                  Request.Builder request = new Request.Builder();
                  HttpUrl url = session.buildUrl("/api/v1/oddoneout");
                  OkHttpClient client = session.client;
                  request.url(url);
                  session.authorize(request);
                  Request built = request.build();
                  // The response is closed on both paths: closeFinally keeps the original
                  // exception on failure, and close runs after the body string was fully read.
                  Response response = client.newCall(built).execute();
                  OddOneOutResponse set;
                  try {
                     if (!response.isSuccessful()) {
                        throw new IOException("oddoneout: HTTP " + response.code());
                     }
                     String body = response.body().string();
                     set = json.decodeFromString(OddOneOutResponse.Companion.serializer(), body);
                  } catch (Throwable e) {
                     CloseableKt.closeFinally(response, e);
                     throw e;
                  }
                  response.close();

                  List primary = set.primary;
                  List extra = set.extra;
                  List items = CollectionsKt.plus(primary, extra);
                  // A set is accepted only with a non-empty extra list and at least 8 primary
                  // items. For example, 8 primary plus 2 extra gives 10 images to download, while
                  // 7 primary is rejected even with extras.
                  if (!extra.isEmpty() && set.primary.size() >= 8) {
                     // Names must not contain path separators or dots
                     int count = items.size();
                     // A single bad name rejects the whole set before any download starts, because
                     // each name becomes a file name.
                     for (int index = 0; index < count; index++) {
                        String name = ((PictureItem) items.get(index)).name;
                        for (int position = 0; position < name.length(); position++) {
                           char ch = name.charAt(position);
                           if (ch == '/' || ch == '.') {
                              ErrorThrower.fail("oddoneout: unusable set");
                              return null;
                           }
                        }
                     }

                     // Everything is downloaded into a staging directory that is renamed once complete
                     File staging = new File(directory, "tmp-" + System.currentTimeMillis());
                     // The mkdirs result is not checked, so a failure here shows up when the first
                     // image file cannot be opened.
                     staging.mkdirs();
                     try {
                        int size = items.size();
                        for (int index = 0; index < size; index++) {
                           PictureItem item = (PictureItem) items.get(index);
                           String name = item.name;
                           File image = new File(staging, name + ".img");
                           Request.Builder imageRequest = new Request.Builder();
                           imageRequest.url(session.buildUrl(item.url));
                           session.authorize(imageRequest);
                           Request builtImage = imageRequest.build();
                           Response imageResponse = client.newCall(builtImage).execute();
                           try {
                              if (!imageResponse.isSuccessful()) {
                                 throw new IOException("odd " + name + ": HTTP " + imageResponse.code());
                              }
                              FileOutputStream stream = new FileOutputStream(image);
                              try {
                                 ByteStreamsKt.copyTo(imageResponse.body().source().inputStream(), stream, ConstantsKt.DEFAULT_BUFFER_SIZE);
                              } catch (Throwable e) {
                                 CloseableKt.closeFinally(stream, e);
                                 throw e;
                              }
                              stream.close();
                           } catch (Throwable e) {
                              CloseableKt.closeFinally(imageResponse, e);
                              throw e;
                           }
                           imageResponse.close();
                           BitmapFactory.Options options = new BitmapFactory.Options();
                           // inJustDecodeBounds reads only the image header to fill outWidth
                           // without allocating pixels. A width that is not positive means the
                           // bytes cannot be decoded, which aborts the whole set.
                           options.inJustDecodeBounds = true;
                           BitmapFactory.decodeFile(image.getPath(), options);
                           if (options.outWidth <= 0) {
                              throw new IOException("odd " + name + ": not an image");
                           }
                        }
                        // set.json is written only after every image has been validated, so a
                        // staged directory that holds it is complete.
                        FilesKt.writeText(new File(staging, "set.json"), json.encodeToString(OddOneOutResponse.Companion.serializer(), set), Charsets.UTF_8);
                        // The rename publishes the whole set under a set- name in one step. If it
                        // fails, the catch below removes the staged copy.
                        if (!staging.renameTo(new File(directory, "set-" + System.currentTimeMillis()))) {
                           throw new IOException("odd: rename failed");
                        }
                     } catch (Throwable e) {
                        // Any failure, including one rejected image, deletes the partial staging
                        // directory before rethrowing, so no incomplete set survives.
                        if (staging.exists()) {
                           FilesKt.deleteRecursively(staging);
                        }
                        throw e;
                     }
                     if (staging.exists()) {
                        FilesKt.deleteRecursively(staging);
                     }
                     // 1 reports that a new set was stored.
                     fetched = 1;
                  } else {
                     ErrorThrower.fail("oddoneout: unusable set");
                     return null;
                  }
               } else {
                  fetched = 0;
               }
               return fetched;
            }
            case 1: {
               ResultUtils.throwOnFailure(result);
               CacheFileLoader loader = (CacheFileLoader) this.payload;
               Json json = loader.json;
               ApiSession session = loader.session;
               File directory = loader.directory;
               // The kind-3 filter selects leftovers from the picture cache; unlike the set
               // cleanup, these are deleted with a plain delete.
               File[] leftovers = directory.listFiles(new TempFileFilter((byte) 3));
               if (leftovers != null) {
                  for (File leftover : leftovers) {
                     leftover.delete();
                  }
               }

               int stored = 0;
               // Fills the cache up to 5. With 3 already loaded, missing is 2 and the request path
               // ends in /2; with 5 or more loaded, nothing is requested and 0 is returned.
               int missing = 5 - loader.loadImageSets().size();
               if (missing > 0) {
                  Request.Builder request = new Request.Builder();
                  HttpUrl url = session.buildUrl("/api/v1/pictures");
                  OkHttpClient client = session.client;
                  HttpUrl.Builder urlBuilder = url.newBuilder();
                  urlBuilder.addPathSegment(String.valueOf(missing));
                  request.url(urlBuilder.build());
                  session.authorize(request);
                  Request built = request.build();
                  Response response = client.newCall(built).execute();
                  List pictures;
                  try {
                     if (!response.isSuccessful()) {
                        throw new IOException("pictures: HTTP " + response.code());
                     }
                     String body = response.body().string();
                     pictures = json.decodeFromString(PicturesResponse.Companion.serializer(), body).items;
                  } catch (Throwable e) {
                     CloseableKt.closeFinally(response, e);
                     throw e;
                  }
                  response.close();

                  nextPicture:
                  for (PictureItem item : (List<PictureItem>) pictures) {
                     String name = item.name;
                     for (int position = 0; position < name.length(); position++) {
                        char ch = name.charAt(position);
                        // Unlike the odd-one-out set, a name with a slash or dot skips only that
                        // picture.
                        if (ch == '/' || ch == '.') {
                           continue nextPicture;
                        }
                     }

                     // A picture's .json file is written last, so if it exists the picture is
                     // already cached and is not fetched again.
                     if (!new File(directory, name.concat(".json")).exists()) {
                        File temp = new File(directory, name.concat(".tmp"));
                        Request.Builder imageRequest = new Request.Builder();
                        imageRequest.url(session.buildUrl(item.url));
                        session.authorize(imageRequest);
                        Request builtImage = imageRequest.build();
                        // An HTTP error throws out of the whole loop, but pictures stored earlier
                        // in this run stay on disk.
                        Response imageResponse = client.newCall(builtImage).execute();
                        try {
                           if (!imageResponse.isSuccessful()) {
                              throw new IOException("picture " + name + ": HTTP " + imageResponse.code());
                           }
                           FileOutputStream stream = new FileOutputStream(temp);
                           try {
                              ByteStreamsKt.copyTo(imageResponse.body().source().inputStream(), stream, ConstantsKt.DEFAULT_BUFFER_SIZE);
                           } catch (Throwable e) {
                              CloseableKt.closeFinally(stream, e);
                              throw e;
                           }
                           stream.close();
                        } catch (Throwable e) {
                           CloseableKt.closeFinally(imageResponse, e);
                           throw e;
                        }
                        imageResponse.close();
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(temp.getPath(), options);
                        // A picture is kept only if its shorter side is at least 240 and the
                        // rename succeeds. For example, 320x200 has a minimum of 200 and is
                        // dropped, and undecodable bytes give a negative size and are dropped too.
                        if (Math.min(options.outWidth, options.outHeight) >= 240
                              && temp.renameTo(new File(directory, name.concat(".img")))) {
                           // The .json file is written after the image is in place, which is what
                           // marks the picture as finished.
                           FilesKt.writeText(new File(directory, name.concat(".json")),
                                 json.encodeToString(PictureItem.Companion.serializer(), item), Charsets.UTF_8);
                           stored++;
                           continue;
                        }
                        // Rejected downloads and failed renames leave no temporary file behind.
                        temp.delete();
                     }
                  }
               }
               // Only pictures newly stored in this run are counted, not ones that were already
               // cached.
               return stored;
            }
            case 2: {
               ResultUtils.throwOnFailure(result);
               ha1 session = (ha1) this.payload;
               Context context = session.b;
               SelectedTextType target = session.c_2;
               TextClassificationManager manager = context.getSystemService(TextClassificationManager.class);
               // Maps the target's ordinal to a widget type: 0 gives edittext, 1 gives textview,
               // and any other value fails.
               int ordinal = target.ordinal();
               String widgetType;
               if (ordinal != 0) {
                  if (ordinal != 1) {
                     ErrorThrower.failUnexpected();
                     return null;
                  }
                  widgetType = "textview";
               } else {
                  widgetType = "edittext";
               }
               // The context combines the app's package name with the widget type. The new
               // classifier is both stored in session.f and returned.
               TextClassifier classifier = manager.createTextClassificationSession(
                     new TextClassificationContext.Builder(context.getPackageName(), widgetType).build());
               session.f = classifier;
               return classifier;
            }
            case 3: {
               ResultUtils.throwOnFailure(result);
               ((MutableState) this.payload).setValue(Boolean.TRUE);
               return Unit.INSTANCE;
            }
            case 4: {
               ResultUtils.throwOnFailure(result);
               ApiSession session = (ApiSession) this.payload;
               // Same leftover cleanup as the picture cache, using the kind-4 filter and plain
               // delete.
               File[] leftovers = session.directory.listFiles(new TempFileFilter((byte) 4));
               if (leftovers != null) {
                  for (File leftover : leftovers) {
                     leftover.delete();
                  }
               }

               int stored = 0;
               // Aims for 8 ringtones. With 5 present, missing is 3 and the request path ends in
               // /random/3.
               int missing = 8 - session.currentRingtones().size();
               if (missing > 0) {
                  Request.Builder request = new Request.Builder();
                  HttpUrl.Builder urlBuilder = session.buildUrl("/api/v1/random").newBuilder();
                  urlBuilder.addPathSegment(String.valueOf(missing));
                  request.url(urlBuilder.build());
                  session.authorize(request);
                  Request built = request.build();
                  OkHttpClient client = session.client;
                  Response response = client.newCall(built).execute();
                  List sounds;
                  try {
                     if (!response.isSuccessful()) {
                        throw new IOException("random: HTTP " + response.code());
                     }
                     Json json = session.json;
                     String body = response.body().string();
                     sounds = json.decodeFromString(RandomResponse.Companion.serializer(), body).items;
                  } catch (Throwable e) {
                     CloseableKt.closeFinally(response, e);
                     throw e;
                  }
                  response.close();

                  for (Ringtone sound : (List<Ringtone>) sounds) {
                     // Only a slash disqualifies a ringtone name; dots are allowed, since the
                     // files are name.mp3 and name.json.
                     if (sound.name.indexOf('/') >= 0) {
                        continue;
                     }
                     // An existing .json means this ringtone is already stored, so it is skipped.
                     if (!new File(session.directory, sound.name + ".json").exists()) {
                        File audio = new File(session.directory, sound.name + ".mp3");
                        File temp = new File(session.directory, sound.name + ".mp3.tmp");
                        OkHttpClient soundClient = session.client;
                        Request.Builder soundRequest = new Request.Builder();
                        soundRequest.url(session.buildUrl(sound.url));
                        session.authorize(soundRequest);
                        Request builtSound = soundRequest.build();
                        Response soundResponse = soundClient.newCall(builtSound).execute();
                        try {
                           if (!soundResponse.isSuccessful()) {
                              throw new IOException("sound " + sound.name + ": HTTP " + soundResponse.code());
                           }
                           FileOutputStream stream = new FileOutputStream(temp);
                           try {
                              ByteStreamsKt.copyTo(soundResponse.body().source().inputStream(), stream, ConstantsKt.DEFAULT_BUFFER_SIZE);
                           } catch (Throwable e) {
                              CloseableKt.closeFinally(stream, e);
                              throw e;
                           }
                           stream.close();
                        } catch (Throwable e) {
                           CloseableKt.closeFinally(soundResponse, e);
                           throw e;
                        }
                        soundResponse.close();
                        // An empty download or a failed rename discards the temporary file. Only a
                        // non-empty file moved to name.mp3 gets its .json entry and is counted.
                        if (temp.length() != 0L && temp.renameTo(audio)) {
                           File metadata = new File(session.directory, sound.name + ".json");
                           Json json = session.json;
                           FilesKt.writeText(metadata, json.encodeToString(Ringtone.Companion.serializer(), sound), Charsets.UTF_8);
                           stored++;
                           continue;
                        }
                        temp.delete();
                     }
                  }

                  // The ringtones are recounted under the session's lock after all downloads, and
                  // that total is passed to state.i.
                  synchronized (session) {
                     nt1 state = session.state;
                     Integer count = session.currentRingtones().size();
                     state.i(null, count);
                  }
               }
               // Like the picture job, this counts only ringtones newly stored in this run.
               return stored;
            }
            case 5: {
               ResultUtils.throwOnFailure(result);
               TimePickerState state = (TimePickerState) this.payload;
               // Requests focus on state.i only when the Boolean held in state.h is true.
               if ((Boolean) state.h.getValue()) {
                  FocusRequester.requestFocus(state.i);
               }
               return Unit.INSTANCE;
            }
            default: {
               ResultUtils.throwOnFailure(result);
               UpdateRequest update = (UpdateRequest) this.payload;
               // Downloads into the updates folder under the cache directory. The file name is
               // fixed, so each run overwrites the previous file.
               File updates = new File(update.context.getCacheDir(), "updates");
               updates.mkdirs();
               File apk = new File(updates, "weckruf.apk");
               Map tags = MapsKt.emptyMap();
               ArrayList headers = new ArrayList<>(20);
               ApiSession session = update.session;
               HttpUrl url = session.buildUrl("/android/weckruf.apk");
               // The request is built directly as a GET with no headers, body or tags.
               Request request = new Request(url, "GET", Headers.of((String[]) headers.toArray(new String[0])), null, tags);
               OkHttpClient client = session.client;
               Response response = client.newCall(request).execute();
               try {
                  if (!response.isSuccessful()) {
                     throw new IOException("download: HTTP " + response.code());
                  }
                  FileOutputStream stream = new FileOutputStream(apk);
                  try {
                     ByteStreamsKt.copyTo(response.body().source().inputStream(), stream, ConstantsKt.DEFAULT_BUFFER_SIZE);
                  } catch (Throwable e) {
                     CloseableKt.closeFinally(stream, e);
                     throw e;
                  }
                  stream.close();
               } catch (Throwable e) {
                  CloseableKt.closeFinally(response, e);
                  throw e;
               }
               response.close();
               // The file is returned only after the copy and close succeeded; a failed copy
               // throws instead.
               return apk;
            }
         }
      } catch (Throwable thrown) {
         // rethrow never returns, and writing throw in front of it satisfies the compiler's return
         // analysis.
         throw rethrow(thrown);
      }
   }

   /**
    * Throws any Throwable unchanged. The unchecked cast to T lets checked exceptions such as
    * IOException leave invokeSuspend without a throws clause.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
