package unnamed;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.textclassifier.TextClassificationContext;
import android.view.textclassifier.TextClassificationManager;
import android.view.textclassifier.TextClassifier;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.invoke.VarHandle;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.serialization.KSerializer;

public final class OddOneOutTask extends ew1 implements ya0 {
   public final byte kind;
   public final Object payload;

   public OddOneOutTask(Object payload, Continuation completion, byte kind) {
      super(2, completion);
      this.kind = kind;
      this.payload = payload;
   }

   @Override
   public final Object e(Object scope, Object completion) {
      byte kind = this.kind;
      Unit unit = Unit.INSTANCE;
      CoroutineScope coroutineScope = (CoroutineScope) scope;
      Continuation continuation = (Continuation) completion;
      switch (kind) {
         case 0:
            return ((OddOneOutTask) this.p(continuation, coroutineScope)).r(unit);
         case 1:
            return ((OddOneOutTask) this.p(continuation, coroutineScope)).r(unit);
         case 2:
            return ((OddOneOutTask) this.p(continuation, coroutineScope)).r(unit);
         case 3:
            ((OddOneOutTask) this.p(continuation, coroutineScope)).r(unit);
            return unit;
         case 4:
            return ((OddOneOutTask) this.p(continuation, coroutineScope)).r(unit);
         case 5:
            ((OddOneOutTask) this.p(continuation, coroutineScope)).r(unit);
            return unit;
         default:
            return ((OddOneOutTask) this.p(continuation, coroutineScope)).r(unit);
      }
   }

   @Override
   public final Continuation p(Continuation completion, Object value) {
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
            return new OddOneOutTask((kz0) payload, completion, (byte) 3);
         case 4:
            return new OddOneOutTask((ApiSession) payload, completion, (byte) 4);
         case 5:
            return new OddOneOutTask((j4) payload, completion, (byte) 5);
         default:
            return new OddOneOutTask((UpdateRequest) payload, completion, (byte) 6);
      }
   }

   @Override
   public final Object r(Object result) {
      try {
         byte kind = this.kind;
         switch (kind) {
            case 0: {
               ResultUtils.throwOnFailure(result);
               CacheFileLoader loader = (CacheFileLoader) this.payload;
               xk0 json = loader.json;
               ApiSession session = loader.textures;
               File directory = loader.directory;
               File[] leftovers = directory.listFiles(new TempFileFilter((byte) 1));
               if (leftovers != null) {
                  for (File leftover : leftovers) {
                     l50.P(leftover);
                  }
               }

               int fetched;
               if (loader.loadSets() == null) {
                  he request = new he((byte) 3);
                  hf0 url = session.buildUrl("/api/v1/oddoneout");
                  z21 client = session.client;
                  request.a = url;
                  session.authorize(request);
                  qd built = request.c();
                  yg1 response = new ve1(client, built).c();
                  OddOneOutResponse set;
                  try {
                     if (!response.t) {
                        throw new IOException("oddoneout: HTTP " + response.h);
                     }
                     String body = response.k.f();
                     g11 module = json.b;
                     set = (OddOneOutResponse) json.a((KSerializer) OddOneOutResponse.Companion.serializer(), body);
                  } catch (Throwable e) {
                     uj0.r(response, e);
                     throw e;
                  }
                  response.close();

                  List primary = set.primary;
                  List extra = set.extra;
                  ArrayList items = om.k0(primary, extra);
                  if (!extra.isEmpty() && set.primary.size() >= 8) {
                     // Names must not contain path separators or dots
                     int count = items.size();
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
                     staging.mkdirs();
                     try {
                        int size = items.size();
                        for (int index = 0; index < size; index++) {
                           PictureItem item = (PictureItem) items.get(index);
                           String name = item.name;
                           File image = new File(staging, name + ".img");
                           he imageRequest = new he((byte) 3);
                           imageRequest.a = session.buildUrl(item.url);
                           session.authorize(imageRequest);
                           qd builtImage = imageRequest.c();
                           yg1 imageResponse = new ve1(client, builtImage).c();
                           try {
                              if (!imageResponse.t) {
                                 throw new IOException("odd " + name + ": HTTP " + imageResponse.h);
                              }
                              FileOutputStream stream = new FileOutputStream(image);
                              try {
                                 xu.o(imageResponse.k.e().C(), stream);
                              } catch (Throwable e) {
                                 uj0.r(stream, e);
                                 throw e;
                              }
                              stream.close();
                           } catch (Throwable e) {
                              uj0.r(imageResponse, e);
                              throw e;
                           }
                           imageResponse.close();
                           BitmapFactory.Options options = new BitmapFactory.Options();
                           options.inJustDecodeBounds = true;
                           BitmapFactory.decodeFile(image.getPath(), options);
                           if (options.outWidth <= 0) {
                              throw new IOException("odd " + name + ": not an image");
                           }
                        }
                        l50.R(new File(staging, "set.json"), json.b((KSerializer) OddOneOutResponse.Companion.serializer(), set));
                        if (!staging.renameTo(new File(directory, "set-" + System.currentTimeMillis()))) {
                           throw new IOException("odd: rename failed");
                        }
                     } catch (Throwable e) {
                        if (staging.exists()) {
                           l50.P(staging);
                        }
                        throw e;
                     }
                     if (staging.exists()) {
                        l50.P(staging);
                     }
                     fetched = 1;
                  } else {
                     ErrorThrower.fail("oddoneout: unusable set");
                     return null;
                  }
               } else {
                  fetched = 0;
               }
               return new Integer(fetched);
            }
            case 1: {
               ResultUtils.throwOnFailure(result);
               CacheFileLoader loader = (CacheFileLoader) this.payload;
               xk0 json = loader.json;
               ApiSession session = loader.textures;
               File directory = loader.directory;
               File[] leftovers = directory.listFiles(new TempFileFilter((byte) 3));
               if (leftovers != null) {
                  for (File leftover : leftovers) {
                     leftover.delete();
                  }
               }

               int stored = 0;
               int missing = 5 - loader.loadImageSets().size();
               if (missing > 0) {
                  he request = new he((byte) 3);
                  hf0 url = session.buildUrl("/api/v1/pictures");
                  z21 client = session.client;
                  gf0 urlBuilder = url.f();
                  urlBuilder.a(String.valueOf(missing));
                  request.a = urlBuilder.b();
                  session.authorize(request);
                  qd built = request.c();
                  yg1 response = new ve1(client, built).c();
                  List pictures;
                  try {
                     if (!response.t) {
                        throw new IOException("pictures: HTTP " + response.h);
                     }
                     String body = response.k.f();
                     g11 module = json.b;
                     pictures = ((PicturesResponse) json.a((KSerializer) PicturesResponse.Companion.serializer(), body)).items;
                  } catch (Throwable e) {
                     uj0.r(response, e);
                     throw e;
                  }
                  response.close();

                  nextPicture:
                  for (PictureItem item : (List<PictureItem>) pictures) {
                     String name = item.name;
                     for (int position = 0; position < name.length(); position++) {
                        char ch = name.charAt(position);
                        if (ch == '/' || ch == '.') {
                           continue nextPicture;
                        }
                     }

                     if (!new File(directory, name.concat(".json")).exists()) {
                        File temp = new File(directory, name.concat(".tmp"));
                        he imageRequest = new he((byte) 3);
                        imageRequest.a = session.buildUrl(item.url);
                        session.authorize(imageRequest);
                        qd builtImage = imageRequest.c();
                        yg1 imageResponse = new ve1(client, builtImage).c();
                        try {
                           if (!imageResponse.t) {
                              throw new IOException("picture " + name + ": HTTP " + imageResponse.h);
                           }
                           FileOutputStream stream = new FileOutputStream(temp);
                           try {
                              xu.o(imageResponse.k.e().C(), stream);
                           } catch (Throwable e) {
                              uj0.r(stream, e);
                              throw e;
                           }
                           stream.close();
                        } catch (Throwable e) {
                           uj0.r(imageResponse, e);
                           throw e;
                        }
                        imageResponse.close();
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(temp.getPath(), options);
                        if (Math.min(options.outWidth, options.outHeight) >= 240
                              && temp.renameTo(new File(directory, name.concat(".img")))) {
                           l50.R(new File(directory, name.concat(".json")),
                                 json.b((KSerializer) PictureItem.Companion.serializer(), item));
                           stored++;
                           continue;
                        }
                        temp.delete();
                     }
                  }
               }
               return new Integer(stored);
            }
            case 2: {
               ResultUtils.throwOnFailure(result);
               ha1 session = (ha1) this.payload;
               Context context = session.b;
               kn1 target = session.c_2;
               TextClassificationManager manager = context.getSystemService(TextClassificationManager.class);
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
               TextClassifier classifier = manager.createTextClassificationSession(
                     new TextClassificationContext.Builder(context.getPackageName(), widgetType).build());
               session.f = classifier;
               return classifier;
            }
            case 3: {
               ResultUtils.throwOnFailure(result);
               ((kz0) this.payload).setValue(Boolean.TRUE);
               return Unit.INSTANCE;
            }
            case 4: {
               ResultUtils.throwOnFailure(result);
               ApiSession session = (ApiSession) this.payload;
               File[] leftovers = session.directory.listFiles(new TempFileFilter((byte) 4));
               if (leftovers != null) {
                  for (File leftover : leftovers) {
                     leftover.delete();
                  }
               }

               int stored = 0;
               int missing = 8 - session.currentRingtones().size();
               if (missing > 0) {
                  he request = new he((byte) 3);
                  gf0 urlBuilder = session.buildUrl("/api/v1/random").f();
                  urlBuilder.a(String.valueOf(missing));
                  request.a = urlBuilder.b();
                  session.authorize(request);
                  qd built = request.c();
                  z21 client = session.client;
                  yg1 response = new ve1(client, built).c();
                  List sounds;
                  try {
                     if (!response.t) {
                        throw new IOException("random: HTTP " + response.h);
                     }
                     xk0 json = session.json;
                     String body = response.k.f();
                     g11 module = json.b;
                     sounds = ((RandomResponse) json.a((KSerializer) RandomResponse.Companion.serializer(), body)).items;
                  } catch (Throwable e) {
                     uj0.r(response, e);
                     throw e;
                  }
                  response.close();

                  for (Ringtone sound : (List<Ringtone>) sounds) {
                     if (sound.name.indexOf('/') >= 0) {
                        continue;
                     }
                     if (!new File(session.directory, sound.name + ".json").exists()) {
                        File audio = new File(session.directory, sound.name + ".mp3");
                        File temp = new File(session.directory, sound.name + ".mp3.tmp");
                        z21 soundClient = session.client;
                        he soundRequest = new he((byte) 3);
                        soundRequest.a = session.buildUrl(sound.url);
                        session.authorize(soundRequest);
                        qd builtSound = soundRequest.c();
                        yg1 soundResponse = new ve1(soundClient, builtSound).c();
                        try {
                           if (!soundResponse.t) {
                              throw new IOException("sound " + sound.name + ": HTTP " + soundResponse.h);
                           }
                           FileOutputStream stream = new FileOutputStream(temp);
                           try {
                              xu.o(soundResponse.k.e().C(), stream);
                           } catch (Throwable e) {
                              uj0.r(stream, e);
                              throw e;
                           }
                           stream.close();
                        } catch (Throwable e) {
                           uj0.r(soundResponse, e);
                           throw e;
                        }
                        soundResponse.close();
                        if (temp.length() != 0L && temp.renameTo(audio)) {
                           File metadata = new File(session.directory, sound.name + ".json");
                           xk0 json = session.json;
                           g11 module = json.b;
                           l50.R(metadata, json.b((KSerializer) Ringtone.Companion.serializer(), sound));
                           stored++;
                           continue;
                        }
                        temp.delete();
                     }
                  }

                  synchronized (session) {
                     nt1 state = session.state;
                     Integer count = session.currentRingtones().size();
                     state.i(null, count);
                  }
               }
               return new Integer(stored);
            }
            case 5: {
               ResultUtils.throwOnFailure(result);
               j4 state = (j4) this.payload;
               if ((Boolean) state.h.getValue()) {
                  o80.a(state.i);
               }
               return Unit.INSTANCE;
            }
            default: {
               ResultUtils.throwOnFailure(result);
               UpdateRequest update = (UpdateRequest) this.payload;
               File updates = new File(update.context.getCacheDir(), "updates");
               updates.mkdirs();
               File apk = new File(updates, "weckruf.apk");
               w3 tags = w3.N;
               ArrayList headers = new ArrayList<>(20);
               ApiSession session = update.session;
               hf0 url = session.buildUrl("/android/weckruf.apk");
               qd request = new qd((byte) 1);
               request.c_2 = url;
               request.b = "GET";
               request.d = new jd0((String[]) headers.toArray(new String[0]));
               request.e = null;
               request.f = tags;
               VarHandle.storeStoreFence();
               z21 client = session.client;
               yg1 response = new ve1(client, request).c();
               try {
                  if (!response.t) {
                     throw new IOException("download: HTTP " + response.h);
                  }
                  FileOutputStream stream = new FileOutputStream(apk);
                  try {
                     xu.o(response.k.e().C(), stream);
                  } catch (Throwable e) {
                     uj0.r(stream, e);
                     throw e;
                  }
                  stream.close();
               } catch (Throwable e) {
                  uj0.r(response, e);
                  throw e;
               }
               response.close();
               return apk;
            }
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
