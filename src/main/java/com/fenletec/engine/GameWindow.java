/*
 * Boots the game window and drives its main loop. The constructor loads icons, reads display
 * settings from the shared settings map, creates the LWJGL display, keyboard and mouse, sets
 * OpenGL state, seeds the input caches, calls the subclass's initGame and then enters runLoop,
 * which ends in System.exit and so never returns. Each loop pass calls renderFrame while a screen
 * is set. renderFrame handles resizes, turns raw input into edge events on the current screen,
 * runs at most one fixed-interval logic tick, and draws. When renderScale is positive, drawing
 * goes into an offscreen texture that is then stretched over the window, and settings must be
 * assigned before a subclass is constructed.
 */
package com.fenletec.engine;

import com.fenletec.engine.achievements.Achievements;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.EXTFramebufferObject;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GLContext;

public abstract class GameWindow
{
   /**
    * Offscreen framebuffer and its color texture, used when renderScale is positive. colorTexture
    * stays -1 until ensureFramebuffer first builds them, and its value marks an old pair for
    * deletion on a later rebuild.
    */
   private static int framebufferId;
   private static int colorTexture = -1;
   /**
    * Window size the offscreen texture was last built for; the initial -1 forces a build on the
    * first scaled frame.
    */
   private static int fbWidth = -1;
   private static int fbHeight = -1;

   /**
    * Screen that receives input callbacks, logic ticks and draw calls. renderFrame dereferences it
    * without a null check, so it must be set before renderFrame is called directly.
    */
   private static GameDisplay screen;

   /**
    * Clearing this ends the main loop at its next check; runLoop sets it true when it starts.
    */
   protected static boolean running;
   /** Set to true when the main loop exits. */
   public static boolean finished = true;
   /** Cached key states from last tick (key code → pressed). */
   private static boolean[] keyStates;
   /** Cached mouse button states from last tick (0=left, 1=right). */
   private static boolean[] buttonStates;

   /** Configuration settings. */
   public static TileMap settings;

   /**
    * Icons handed to Display.setIcon; null when any of the three fails to load.
    */
   private static ByteBuffer[] iconBuffers;

   /** Screen-space overlay drawn on top of everything. */
   public static Texture2 overlay = null;

   /** Time in milliseconds at which the next logic tick is due. */
   private static long nextFrameTime;
   /** Target milliseconds between logic ticks (~60 Hz). */
   private static long frameIntervalMs;
   /**
    * Logic ticks counted in the current wall-clock second, with lastSecond and currentSecond
    * holding whole seconds from System.nanoTime so a new second can be detected.
    */
   private static int tickCount;
   private static long lastSecond;
   private static long currentSecond;

   /**
    * Seeds initial key and button states from LWJGL's current state so edge
    * detection doesn't fire on the first frame.
    */
   private static void initInputState()
   {
      // Seeded over key codes 0 to 255 and buttons 0 and 1, the same ranges renderFrame polls, so
      // a key held while the game starts produces no press event.
      int keyCount = 256;
      keyStates = new boolean[keyCount];
      for (int k = 0; k < keyCount; k++)
      {
         keyStates[k] = Keyboard.isKeyDown(k);
      }
      int buttonCount = 2;
      buttonStates = new boolean[buttonCount];
      for (int b = 0; b < buttonCount; b++)
      {
         buttonStates[b] = Mouse.isButtonDown(b);
      }
      GameDisplay.initKeyTables();
   }

   /**
    * Does all startup work and then runs the game until exit; because runLoop ends with
    * System.exit, construction never completes normally.
    */
   public GameWindow()
   {
      GameWindow.overlay = null;
      GameWindow window = this;
      // Zeroing these makes the first renderFrame see a size change and set up the projection, and
      // a zero frameCount also tells it to skip the screen's onRender on that first pass.
      GameDisplay.frameCount = 0;
      GameDisplay.lastFrameTime = 0;
      GameDisplay.fpsLimit = 0;
      GameDisplay.mouseDragCount = 0;
      Log.write("loading icons");
      try
      {
         // A failure in any one icon, such as a missing resource or an image smaller than its
         // stated size, lands in the catch below and drops all three.
         iconBuffers = new ByteBuffer[] { loadIcon("/images/icon_16.png", 16, 16), loadIcon("/images/icon_32.png", 32, 32), loadIcon("/images/icon_128.png", 128, 128) };
         Log.write("done loading icons");
      }
      catch (Exception iconEx)
      {
         Log.write("error loading icons: " + iconEx.toString());
         iconBuffers = null;
      }
      /* Read display settings. */
      boolean fullscreen = settings.getString("fullscreen", 0, "no").equals("yes");
      boolean vsync = settings.getString("vsync", 0, "yes").equals("yes");
      /* Enforce minimum resolution. */
      GameDisplay.windowWidth = Utils.max(1024, settings.getInt("width", 0, 1024));
      GameDisplay.windowHeight = Utils.max(600, settings.getInt("height", 0, 600));
      Achievements.init();
      boolean modeSet = false;
      if (fullscreen)
      {
         // A failed desktop fullscreen mode falls through to the windowed sizes below.
         modeSet = GameDisplay.setDesktopMode(vsync);
      }
      // Tries fullscreen when requested, then the configured size, then 1024x600. Only if all fail
      // is display creation skipped, and initGame is skipped with it, though runLoop still starts.
      if ((!modeSet) && (!GameDisplay.setDisplaySize(GameDisplay.windowWidth, GameDisplay.windowHeight, vsync)) && (!GameDisplay.setDisplaySize(1024, 600, vsync)))
      {
         Log.write("can't set display mode");
      }
      else
      {
         Log.write("display mode set");
         try
         {
            Log.write("creating display");
            // A resizable window is why renderFrame re-checks the size every frame.
            Display.setResizable(true);
            Display.setIcon(iconBuffers);
            Display.setTitle(window.getTitle());
            Display.create();
            Log.write("creating keyboard");
            Keyboard.create();
            Log.write("creating mouse");
            Mouse.setGrabbed(false);
            Mouse.create();
            Log.write("initializing OpenGL");
            GL11.glEnable(3553);
            GL11.glShadeModel(7425);
            GL11.glHint(3152, 4354);
            GL11.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
            GL11.glEnable(3042);
            GL11.glDisable(2896);
            GL11.glDisable(2929);
            GL11.glDisable(3024);
            GL11.glDisable(2912);
            GL11.glBlendFunc(770, 771);
            Log.write("done");
         }
         catch (Exception ex)
         {
            // A creation failure is only logged; input seeding and initGame still run afterwards.
            Log.write("create main " + ex.toString());
         }
         // Must follow Keyboard.create and Mouse.create so the seeded states come from live
         // devices.
         initInputState();
         Log.write("OpenGL vendor: " + GL11.glGetString(7936));
         Log.write("OpenGL renderer: " + GL11.glGetString(7937));
         Log.write("OpenGL version: " + GL11.glGetString(7938));
         window.initGame();
      }
      runLoop();
   }

   public static void setScreen(GameDisplay screen)
   {
      GameWindow.screen = screen;
   }

   protected abstract void initGame();

   public abstract String getTitle();

   /**
    * Runs frames until the window's close is requested or running is cleared. It then tears down
    * achievements and input, destroys the display and exits the JVM.
    */
   private void runLoop()
   {
      running = true;
      nextFrameTime = System.currentTimeMillis();
      frameIntervalMs = 17L;
      tickCount = 0;
      lastSecond = System.nanoTime() / 1000000000L;
      while ((!Display.isCloseRequested()) && (running))
      {
         if (screen != null)
         {
            renderFrame(false);
            // Caps frames at the mode's refresh rate or 60, whichever is higher. A 144 Hz mode
            // syncs to 144 frames a second, while a mode reporting 0 or 50 syncs to 60; logic
            // still ticks on its own schedule in renderFrame.
            Display.sync(Utils.max(60, Display.getDisplayMode().getFrequency()));
         }
      }
      running = false;
      finished = true;
      if (screen != null)
      {
         GameDisplay oldScreen = screen;
      }
      screen = null;
      Achievements.shutdown();
      Mouse.destroy();
      Keyboard.destroy();
      Display.destroy();
      System.exit(0);
   }
   /**
    * Derives the virtual drawing size from the window size, rounding down: scale 2 gives two
    * thirds, scale 1 gives four fifths, and any other value keeps the window size. For a 1920x1080
    * window, scale 2 yields 1280x720 and scale 1 yields 1536x864.
    */
   public static void setVirtualSize(int actualW, int actualH)
   {
      if (renderScale == 2)
      {
         GameDisplay.virtualWidth = (actualW << 1) / 3;
         GameDisplay.virtualHeight = (actualH << 1) / 3;
      }
      else
      {
         if (renderScale == 1)
         {
            GameDisplay.virtualWidth = (actualW << 2) / 5;
            GameDisplay.virtualHeight = (actualH << 2) / 5;
         }
         else
         {
            GameDisplay.virtualWidth = actualW;
            GameDisplay.virtualHeight = actualH;
         }
      }
   }

   /**
    * Selects the ratio in setVirtualSize and, when positive, offscreen rendering;
    * ensureFramebuffer resets it to 0 if offscreen rendering cannot be set up.
    */
   public static int renderScale = 0;

   /**
    * One frame: resize handling, input events, a logic tick and the draw. With forceUpdate the
    * screen's onCreate runs regardless of the tick schedule, and the schedule is left untouched.
    */
   public static void renderFrame(boolean forceUpdate)
   {
      int windowW = Display.getWidth();
      int windowH = Display.getHeight();
      setVirtualSize(windowW, windowH);
      // GameDisplay.frameCount and lastFrameTime hold the window width and height seen last time,
      // so this block runs only on the first frame and after a resize.
      if ((GameDisplay.frameCount != windowW) || (GameDisplay.lastFrameTime != windowH))
      {
         if ((GameDisplay.frameCount != 0) && (screen != null))
         {
            screen.onRender();
         }
         int viewW = Display.getWidth();
         int viewH = Display.getHeight();
         GL11.glViewport(0, 0, viewW, viewH);
         GL11.glMatrixMode(5889);
         GL11.glLoadIdentity();
         // Projection in window pixels with y growing downward, so (0,0) is the top-left corner.
         GL11.glOrtho(0.0, viewW, viewH, 0.0, 1.0, -1.0);
         GL11.glMatrixMode(5888);
         GameDisplay.frameCount = windowW;
         GameDisplay.lastFrameTime = windowH;
         // fpsLimit and mouseDragCount receive the virtual size recorded at this resize.
         GameDisplay.fpsLimit = GameDisplay.virtualWidth;
         GameDisplay.mouseDragCount = GameDisplay.virtualHeight;
         // Only windowed sizes are saved, so a fullscreen resolution never overwrites the stored
         // window size.
         if (!GameDisplay.fullscreen)
         {
            GameDisplay.windowWidth = windowW;
            GameDisplay.windowHeight = windowH;
            settings.setInt("width", 0, windowW);
            settings.setInt("height", 0, windowH);
            settings.save();
         }
      }
      // Pumps OS window messages before polling so the key and button states read below are
      // current.
      Display.processMessages();
      // An event fires only on a change from the cached state. Pressing calls onMousePressed and
      // releasing calls onMouseReleased, and the argument is true for the left button.
      for (int mouseButton = 0; mouseButton < 2; mouseButton++)
      {
         if (Mouse.isButtonDown(mouseButton) != buttonStates[mouseButton])
         {
            buttonStates[mouseButton] = Mouse.isButtonDown(mouseButton);
            if (buttonStates[mouseButton])
            {
               screen.onMousePressed(mouseButton == 0);
            }
            else
            {
               screen.onMouseReleased(mouseButton == 0);
            }
         }
      }
      boolean isDown;
      // Only presses reach the screen; a release just updates the cached state.
      for (int key = 0; key < 256; key++)
      {
         isDown = Keyboard.isKeyDown(key);
         if (isDown != keyStates[key])
         {
            keyStates[key] = isDown;
            if (isDown)
            {
               screen.onKeyPressed(key);
            }
            else
            {
               GameDisplay tmp = screen;
            }
         }
      }
      // Mouse.getDWheel returns the wheel movement since its previous call, so this holds the
      // scroll for this frame only.
      GameDisplay.mouseWheel = Mouse.getDWheel();
      Achievements.runCallbacks();
      if (forceUpdate)
      {
         screen.onCreate();
      }
      else
      {
         // At most one tick runs per frame. nextFrameTime advances by a fixed 17 ms rather than
         // from the current time, so after a stall one tick runs on each following frame until the
         // schedule catches up; 17 ms gives about 58.8 ticks a second.
         if (nextFrameTime <= System.currentTimeMillis())
         {
            currentSecond = System.nanoTime() / 1000000000L;
            // On a new second the count restarts at 1 for the tick being run; otherwise it
            // increments.
            if (currentSecond != lastSecond)
            {
               int lastTickCount = tickCount;
               tickCount = 1;
               lastSecond = currentSecond;
            }
            else
            {
               tickCount++;
            }
            screen.onCreate();
            nextFrameTime += frameIntervalMs;
         }
      }
      // Redirects drawing into the offscreen texture. This may turn scaling off, in which case the
      // check after drawing also skips the blit.
      if (renderScale > 0)
      {
         ensureFramebuffer();
      }
      GL11.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
      GL11.glEnable(3042);
      GL11.glBlendFunc(770, 771);
      GL11.glClear(16384);
      GL11.glLoadIdentity();
      Texture2.scale = 1.0F;
      // The screen's onDestroy is the call made between clear and buffer swap, both here and in
      // redraw.
      screen.onDestroy();
      if (renderScale > 0)
      {
         drawFramebuffer();
      }
      // The overlay is drawn after the blit, so renderScale never scales it.
      if (overlay != null)
      {
         overlay.drawSprite(0.0F, 0.0F);
      }
      GL11.glDisable(3042);
      Display.update();
   }

   /**
    * Repeats only the drawing half of renderFrame, with no resize check, input, logic tick or
    * Texture2.scale reset, and tolerates a null screen.
    */
   public static void redraw()
   {
      if (renderScale > 0)
      {
         ensureFramebuffer();
      }
      GL11.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
      GL11.glEnable(3042);
      GL11.glBlendFunc(770, 771);
      GL11.glClear(16384);
      GL11.glLoadIdentity();
      if (screen != null)
      {
         screen.onDestroy();
      }
      if (renderScale > 0)
      {
         drawFramebuffer();
      }
      if (overlay != null)
      {
         overlay.drawSprite(0.0F, 0.0F);
      }
      GL11.glDisable(3042);
      Display.update();
   }

   /**
    * Loads a PNG icon file and converts it to RGBA ByteBuffer.
    *
    * @param path    classpath resource path (e.g. "/images/icon_16.png").
    * @param width   expected image width in pixels.
    * @param height  expected image height in pixels.
    * @return raw RGBA pixel data, 4 bytes per pixel.
    * @throws IOException if the image cannot be read.
    */
   private static ByteBuffer loadIcon(String path, int width, int height) throws IOException
   {
      // getResourceAsStream returns null for a missing resource and ImageIO.read then throws,
      // which the constructor catches.
      InputStream inputStream = GameWindow.class.getResourceAsStream(path);
      BufferedImage srcImage = ImageIO.read(inputStream);
      // Four bytes per pixel, so a 16x16 icon takes 1024 bytes. Only the top-left width by height
      // pixels are read: a larger image is cropped, and a smaller one makes getRGB throw.
      byte[] rgba = new byte[width * height << 2];
      for (int y = 0; y < height; y++)
      {
         for (int x = 0; x < width; x++)
         {
            int argb = srcImage.getRGB(x, y);
            for (int channel = 0; channel < 3; ++channel)
            {
               // getRGB packs ARGB. Channel 0 takes bits 16-23, channel 1 bits 8-15 and channel 2
               // bits 0-7, giving R, G and B in order before alpha from the top byte.
               rgba[(y * width + x << 2) + channel] = (byte) (argb >> (2 - channel << 3));
            }
            rgba[(y * width + x << 2) + 3] = (byte) (argb >>> 24);
         }
      }
      return ByteBuffer.wrap(rgba);
   }

   /**
    * Recreates the offscreen framebuffer and its window-sized color texture only when the window
    * size differs from the last build, then binds the framebuffer so later drawing lands in the
    * texture. If the extension is missing or the framebuffer is incomplete, it sets renderScale to
    * 0 and returns with the window still the render target.
    */
   private static void ensureFramebuffer()
   {
      int w = Display.getWidth();
      int h = Display.getHeight();
      if ((w != fbWidth) || (h != fbHeight))
      {
         if (!GLContext.getCapabilities().GL_EXT_framebuffer_object)
         {
            Log.write("GL_EXT_framebuffer_object is not supported!");
            renderScale = 0;
            return;
         }
         if (colorTexture >= 0)
         {
            EXTFramebufferObject.glDeleteFramebuffersEXT(framebufferId);
            GL11.glDeleteTextures(colorTexture);
            GL11.glGenTextures();
         }
         framebufferId = EXTFramebufferObject.glGenFramebuffersEXT();
         EXTFramebufferObject.glBindFramebufferEXT(36160, framebufferId);
         colorTexture = GL11.glGenTextures();
         Texture2.bind(colorTexture);
         // The texture is sized to the whole window with no initial data; only the region
         // drawFramebuffer samples is ever shown.
         GL11.glTexImage2D(3553, 0, 6408, w, h, 0, 6408, 5124, (ByteBuffer) null);
         GL11.glTexParameteri(3553, 10242, 33071);
         GL11.glTexParameteri(3553, 10243, 33071);
         GL11.glTexParameteri(3553, 10241, 9729);
         GL11.glTexParameteri(3553, 10240, 9729);
         EXTFramebufferObject.glFramebufferTexture2DEXT(36160, 36064, 3553, colorTexture, 0);
         boolean supported = EXTFramebufferObject.glCheckFramebufferStatusEXT(36160) == 36053;
         if (!supported)
         {
            EXTFramebufferObject.glDeleteFramebuffersEXT(framebufferId);
            GL11.glDeleteTextures(colorTexture);
            GL11.glGenTextures();
            Log.write("GL_EXT_framebuffer_object is not supported!");
            renderScale = 0;
            return;
         }
         // The size cache is updated only after a complete framebuffer, so a failed build is
         // retried if renderScale is later set positive again.
         EXTFramebufferObject.glBindFramebufferEXT(36160, 0);
         fbWidth = w;
         fbHeight = h;
      }
      Texture2.unbind();
      EXTFramebufferObject.glBindFramebufferEXT(36160, framebufferId);
   }

   /**
    * Switches back to the window and draws the offscreen texture as one window-sized quad. Its
    * texture coordinates cover only the top-left virtual-size region of the window image,
    * stretched over the whole window, and that region's top edge sits at v = 1 because the y-down
    * projection puts screen row 0 at the texture's top. Half-texel insets keep sampling inside the
    * region: for a 1920x1080 window with a 1280x720 virtual size, u = 1279.5/1920 ≈ 0.6664 and v =
    * 360.5/1080 ≈ 0.3338.
    */
   private static void drawFramebuffer()
   {
      EXTFramebufferObject.glBindFramebufferEXT(36160, 0);
      Texture2.bind(colorTexture);
      float w = Display.getWidth();
      float h = Display.getHeight();
      float vw = GameDisplay.virtualWidth;
      float vh = GameDisplay.virtualHeight;
      float u = (vw - 0.5F) / w;
      float v = (h - vh + 0.5F) / h;
      GL11.glBegin(7);
      GL11.glTexCoord2f(u, v);
      GL11.glVertex2f(w, h);
      GL11.glTexCoord2f(0.0F, v);
      GL11.glVertex2f(0.0F, h);
      GL11.glTexCoord2f(0.0F, 1.0F);
      GL11.glVertex2f(0.0F, 0.0F);
      GL11.glTexCoord2f(u, 1.0F);
      GL11.glVertex2f(w, 0.0F);
      GL11.glEnd();
   }
}
