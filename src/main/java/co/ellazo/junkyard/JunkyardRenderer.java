/*
 * Draws every frame of the game with libGDX, using a zoomable world camera for the map and a fixed
 * camera for UI coordinates. render() picks what to draw from the controller's status: an
 * asset-check progress line, a video played from numbered image files, a full-screen help image,
 * or the world layers followed by two stacks of expiring UI parts. Camera moves are not applied at
 * once. startPanAndZoom() queues interpolated camera states in a track, and checkZoom() applies
 * one queued state per frame. While playing outside demo mode, the controller's state checks wait
 * until that track is empty. setController() must be called before render() or startVideo(),
 * because both use the controller directly.
 */
package co.ellazo.junkyard;

import co.ellazo.junkyard.JunkyardController.GameStatus;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

import java.util.ArrayList;

import org.w3c.dom.Node;

public class JunkyardRenderer {

    /**
     * The full view is 18 by 10 world units, a 1.8 aspect ratio; the camera-focus methods widen
     * their boxes to that same ratio.
     */
    public static final float CAMERA_WIDTH = 18f;
    public static final float CAMERA_HEIGHT = 10f;
    public static final float MAP_WIDTH = 16f;
    public static final float MAP_HEIGHT = 9f;
    public static final float OFFSET_X = 1.0f;
    public static final float OFFSET_Y = 0.5f;
    public static final float MAP_CENTER_X = CAMERA_WIDTH / 2;
    /**
     * World y runs negative downward. Full-screen images are drawn at (0, -10.5) with size 18x10,
     * so the view spans y -10.5 to -0.5, and -5.5 is its centre.
     */
    public static final float MAP_CENTER_Y = -5.5f;

    public ShapeRenderer debugRenderer = new ShapeRenderer();
    /**
     * Both ppu values stay zero until setSize() runs. They are passed to the UI layer renderers,
     * which draw through a batch whose projection is never changed from its default.
     */
    private float ppuX; // pixels per unit on X axis
    private float ppuY;
    private int width;
    private int height;

    private imGDXMap map;
    private boolean debug = false;

    public imLayerStack overlays = new imLayerStack();

    /**
     * ui_lower is drawn before ui, so parts in ui appear on top of it.
     */
    private imUIParts ui = new imUIParts();
    private imUIParts ui_lower = new imUIParts();
    
    private imGDXFont font = new imGDXFont("font/64x64");
    private imSpriteList backdrops = new imSpriteList();
    private imSpriteList hilights = new imSpriteList();
    private OrthographicCamera cam;
    private OrthographicCamera uiCam;
    private boolean zoom = false;

    private SpriteBatch spriteBatch;
    private SpriteBatch uiBatch;

    private JunkyardController controller;
    /**
     * Queue of camera states, consumed from the front once per frame by checkZoom(); an empty
     * queue means no camera move is pending.
     */
    private CamTrack track = new CamTrack();

    int videoFrame = 0;
    int videoFrameCount = 0;
    int videoFramesPerSecond = 8;
    long videoLastFrame = 0;
    String videoPath = "";
    String videoBase = "";
    String videoExt = "jpg";
    String audioTrack = "";
    Texture videoTexture = null;
    private String oldMusic;
    /**
     * Holds one absolute wall-clock deadline in milliseconds for each video frame, filled by
     * startVideo().
     */
    long frameTimings[];
    long loadMSAvg = 5;
    /**
     * Text layer drawn over the video, and reused for the asset-check progress line.
     */
    private imLayerStack tts;

    /**
     * fadeLevel moves toward fadeTarget by fadeIncrement on each checkFade() call, so going from 0
     * to 0.25 at 0.005 takes 50 frames.
     */
    private float fadeLevel = 0f;
    private float fadeTarget = 0.25f;
    private float fadeIncrement = 0.005f;

    private imGDXSprite fade;
    /**
     * Starts at -100, so unless the first reading is -100, showAssetCheck() builds its text layer
     * on the first call.
     */
    private int lastPC = -100;

    public void setController(JunkyardController controller) {
        this.controller = controller;
    }

    /**
     * The world camera starts centred on the full map. uiCam is centred at (9, 6), so its view
     * spans x 0 to 18 and y 1 to 11. Only spriteBatch gets a camera projection; uiBatch keeps its
     * default projection. The sprite lists are built from map.Config(), so the map must already
     * carry its configuration.
     */
    public JunkyardRenderer(imGDXMap map, boolean debug) {

        this.map = map;
        setCam(new OrthographicCamera(CAMERA_WIDTH, CAMERA_HEIGHT));
        getCam().position.set(MAP_CENTER_X, MAP_CENTER_Y, 0);
        getCam().update();

        uiCam = new OrthographicCamera(CAMERA_WIDTH, CAMERA_HEIGHT);
        uiCam.position.set(MAP_CENTER_X, 6, 0);
        uiCam.update();

        this.debug = debug;
        spriteBatch = new SpriteBatch(64);
        uiBatch = new SpriteBatch(64);
        spriteBatch.setProjectionMatrix(getCam().combined);
        loadBackdrops();
        loadHilights();
        loadFade();
    }

    /**
     * The nextStatus argument is kept in oldStatus, and the controller is switched to VIDEO. Frame
     * deadlines start 5 ms from now and are spaced 1000/fps ms apart using integer division. At 8
     * fps that is 125 ms per frame; at 3 fps it is 333 ms. An fps of 0 throws ArithmeticException.
     * Null file names throw at equals(), while empty names skip their branch. If both names are
     * given, the audio branch runs second, so audioTrack ends on the audio file and oldMusic is
     * reset to "".
     */
    public void startVideo(String path, String base, String ext,
            int frames, int fps, String audiofile, String musicfile,
            float volume, GameStatus nextStatus) {
        oldStatus = nextStatus;
        videoPath = path;
        videoBase = base;
        videoExt = ext;
        videoFrameCount = frames;
        videoFrame = 0;
        videoFramesPerSecond = fps;
        audioTrack = path + "/" + audiofile;
        controller.status = GameStatus.VIDEO;
        long fTime = System.currentTimeMillis() + 5L;
        frameTimings = new long[videoFrameCount];
        for (int i = 0; i < videoFrameCount; i++) {
            frameTimings[i] = fTime;
            fTime += (1000 / videoFramesPerSecond);
        }
        // setup separate music track for video
        if (!musicfile.equals("")) {
            audioTrack = path + "/" + musicfile;
            oldMusic = controller.world.Music();
            controller.doVideoMusic(audioTrack, volume);
        }
        // setup audio track for video
        if (!audiofile.equals("")) {
            audioTrack = path + "/" + audiofile;
            controller.gamescreen.getCore().play(audioTrack);
            oldMusic = "";
            controller.getAmbient().setVolume(controller.getAmbientVolume());
        }
        // Clearing the texture makes the next getVideoFrame() call load a frame at once instead of
        // reusing stale pixels.
        if (videoTexture != null) {
            videoTexture.dispose();
            videoTexture = null;
        }
        
        // Queues a pan back to the full view, appended after any camera moves still pending.
        lookStandard();

        tts = new imLayerStack();
        tts.setText(getFont(), imLayerStack.Align.TopRight, 1.0f, 1.0f, 0.5f,
                "tap to skip", 0L, true);
        tts.setBlink(1000L);
        tts.setTag("tappy");
        tts.setXOffset(1f);
        tts.setYOffset(0.5f);
        tts.setText("tap to skip");
    }

    /**
     * Steps only when the level is more than one increment from the target, so it never
     * overshoots. It settles within one increment of the target: level 0.248 with target 0.25
     * differs by 0.002 and stays put.
     */
    public void checkFade() {
        float fadeDiff = getFadeTarget() - getFadeLevel();
        if (Math.abs(fadeDiff) > getFadeIncrement()) {
            if (fadeDiff > 0) {
                setFadeLevel(getFadeLevel() + getFadeIncrement());
            } else {
                setFadeLevel(getFadeLevel() - getFadeIncrement());
            }
        }
    }

    /**
     * Reuses the loaded texture until the deadline at the current index passes. After that it
     * disposes the old texture and loads file number videoFrame+1 from disk, bypassing the texture
     * cache. It then moves the index past every deadline already passed, which drops frames when
     * loading falls behind. Returns null once every frame is used, which lets render() fall
     * through to normal drawing.
     */
    public Texture getVideoFrame() {
        Texture texture = null;
        if (videoRunning()) {
            long epoch = System.currentTimeMillis();
            if (!(videoTexture != null && epoch < frameTimings[videoFrame])) {
                if (videoFrame < videoFrameCount) {
                    if (videoTexture != null) {
                        videoTexture.dispose();
                    }
                    // The number is zero-padded to the digit count of the total. With 120 frames
                    // and index 4 this gives "005", so the file is path/base005.jpg.
                    String num = Integer.toString(videoFrame + 1);
                    int l = 1;
                    if (videoFrameCount >= 10) {
                        l = 2;
                    }
                    if (videoFrameCount >= 100) {
                        l = 3;
                    }
                    while (num.length() < l) {
                        num = "0" + num;
                    }
                    String filename = videoPath + '/' + videoBase + num + '.' + videoExt;
                    videoTexture = TexMex.getTextureNoCache(filename);
                    while (videoFrame < videoFrameCount
                            && frameTimings[videoFrame] < epoch) {
                        videoFrame++;
                    }
                    texture = videoTexture;
                }
            } else {
                texture = videoTexture;
            }
        }
        return texture;
    }

    /**
     * Also false before any video has started, when both counters are 0.
     */
    public boolean videoRunning() {
        return videoFrame < videoFrameCount;
    }

    public GameStatus oldStatus;

    /**
     * Returns "" when the node has no attribute of that name.
     */
    private String attr(Node node, String attrname) {
        Node aNode = node.getAttributes().getNamedItem(attrname);
        return aNode == null ? "" : aNode.getNodeValue();
    }

    /**
     * Reloads config/global.xml into a new config, installs it on the map, and rebuilds the
     * backdrop, hilight and fade sprites from it.
     */
    public void refreshBackdrops() {
        TConfig cfg = new TConfig();
        cfg.Load("config/global.xml");
        map.setConfig(cfg);
        loadBackdrops();
        loadHilights();
        loadFade();
    }

    /**
     * The fade sprite covers the same full-view rectangle as the backdrops: (0, -10.5), 18 by 10.
     */
    private void loadFade() {
        fade = new imGDXSprite(map.Config(),
                "level.options.layers.tints.fade", 0, -10.5f, CAMERA_WIDTH, CAMERA_HEIGHT);
    }

    /**
     * Each element child of the backdrops node becomes a sprite configured from that child's path,
     * in document order. Later sprites therefore draw on top. "#text" nodes, the DOM's whitespace
     * between elements, are skipped. If the node is missing, the list is left empty.
     */
    public void loadBackdrops() {
        backdrops.clear();
        Node b = map.Config().Exists("level.options.layers.backdrops");
        if (b != null) {
            Node c = b.getFirstChild();
            while (c != null) {
                if (c.getNodeName().equals("#text")) {
                    c = c.getNextSibling();
                    continue;
                }

                String uiPath = "level.options.layers.backdrops." + c.getNodeName();
                imGDXSprite spr = new imGDXSprite(map.Config(), uiPath, 0, -10.5f, CAMERA_WIDTH, CAMERA_HEIGHT);
                L.d("Added backdrop: " + uiPath);
                backdrops.add(spr);
                c = c.getNextSibling();
            }
        }
    }

    /**
     * Built the same way as the backdrops; render() draws these after objects and overlays, so
     * they sit above them.
     */
    public void loadHilights() {
        hilights.clear();
        Node b = map.Config().Exists("level.options.layers.hilights");
        if (b != null) {
            Node c = b.getFirstChild();
            while (c != null) {
                if (c.getNodeName().equals("#text")) {
                    c = c.getNextSibling();
                    continue;
                }

                String uiPath = "level.options.layers.hilights." + c.getNodeName();
                imGDXSprite spr = new imGDXSprite(map.Config(), uiPath, 0, -10.5f, CAMERA_WIDTH, CAMERA_HEIGHT);
                hilights.add(spr);
                L.d("Added hilight: " + uiPath);
                c = c.getNextSibling();
            }
        }
    }

    /**
     * A negative amount shrinks both viewport sides by 10%, which zooms in. Zero or a positive
     * amount grows them by 10%. Any pending track entry overwrites this change on the next
     * checkZoom().
     */
    public void adjustZoom(int amount) {
        float value = 1.1f;
        if (amount < 0) {
            value = 0.9f;
        }
        getCam().viewportHeight *= value;
        getCam().viewportWidth *= value;
        getCam().update();
        spriteBatch.setProjectionMatrix(getCam().combined);
    }

    public imGDXFont getFont() {
        return font;
    }

    public void setFont(imGDXFont font) {
        this.font = font;
    }

    /**
     * For example, 1800 by 1000 pixels gives 100 pixels per unit on each axis.
     */
    public void setSize(int w, int h) {
        width = w;
        height = h;
        ppuX = ((float) width) / CAMERA_WIDTH;
        ppuY = ((float) height) / CAMERA_HEIGHT;
    }

    /**
     * Unprojects through the current, possibly zoomed, world camera and rounds each axis. y keeps
     * its negative sign, so world (3.4, -2.6) becomes (3, -3).
     */
    public Vector2 ScreenPosToXYFrac(int px, int py) {

        Vector3 worldpos = screenPosToWorldPos(px, py);
        L.d("************************** Screen pos px = " + px + ","
                + py + " mapped to " + worldpos.x + "," + worldpos.y);
        float relX = Math.round(worldpos.x);
        float relY = Math.round(worldpos.y);
        L.d("-----------------------------------------------> Relative X = "
                + relX + ", Y = " + relY);
        
        Vector2 result = new Vector2(relX, relY);
        return result;
        
    }

    /**
     * Unlike ScreenPosToXYFrac, this passes the negated world y to P.Trunc, because world y runs
     * negative downward.
     */
    public imPosition ScreenPosToXY(int px, int py) {

        Vector3 worldpos = screenPosToWorldPos(px, py);
        L.d("************************** Screen pos px = " + px + "," + py
                + " mapped to " + worldpos.x + "," + worldpos.y);
        int relX = P.Trunc((double) (worldpos.x));
        int relY = P.Trunc((double) (-worldpos.y));
        L.d("-----------------------------------------------> Relative X = "
                + relX + ", Y = " + relY);
        imPosition result = new imPosition();
        result.setX(relX);
        result.setY(relY);
        return result;
    }

    /**
     * Uses uiCam, so the result ignores world zoom. The map offsets are then subtracted: a point
     * at UI (5, 3) becomes (4, 2.5).
     */
    public Vector2 ScreenPosToVector2(int px, int py) {
        Vector3 vec = new Vector3(px, py, 0);
        uiCam.unproject(vec);
        Vector2 result = new Vector2(vec.x - OFFSET_X, vec.y - OFFSET_Y);
        return result;
    }

    /**
     * Asset checking replaces the whole frame. Otherwise the order is: process queued actions, run
     * state checks, apply one camera step, then draw. While playing outside demo mode,
     * checkState() waits for the camera track to empty, so game state does not advance mid-pan.
     * The video and help screens return early only when they have a texture.
     */
    public void render() {

        if (controller.status == GameStatus.ASSETCHECK) {
            controller.handleStateAssetCheck();
            showAssetCheck();
        } else {

            // Process events from the queue ...
            controller.processActionQueue();
            if (zoomComplete() || controller.status != GameStatus.PLAYING
                    || controller.world.isDemoMode()) {
                controller.checkState();
            }
            checkZoom();

            if (controller.status == GameStatus.VIDEO) {
                Texture t = getVideoFrame();
                if (t != null) {
                    spriteBatch.begin();
                    spriteBatch.draw(t, 0, -10.5f, CAMERA_WIDTH, CAMERA_HEIGHT);
                    spriteBatch.end();

                    uiBatch.begin();
                    tts.render(uiBatch, ppuX, ppuY);
                    uiBatch.end();
                    return;
                }
            }

            if (controller.status == GameStatus.HELP) {
                Texture t = TexMex
                        .getTexture("sprites/64x64/howtoplay.jpg");
                if (t != null) {
                    spriteBatch.begin();
                    spriteBatch.draw(t, 0, -10.5f, CAMERA_WIDTH, CAMERA_HEIGHT);
                    spriteBatch.end();
                    return;
                }
            }

            checkFade();

            // In the prescreen states the world layer is skipped, but the UI stacks below are
            // still drawn. The world layers draw from back to front: backdrops, objects, overlays,
            // hilights, then the fade tint.
            if (controller.status != GameStatus.PRESCREEN
                    && controller.status != GameStatus.CHECKPRESCREEN) {
                // Draw main layer ...
                spriteBatch.begin();

                drawBackdropsNouveau();
                drawObjectsNouveau();
                drawOverlaysNouveau();
                drawHilightsNouveau();
                drawFade();

                spriteBatch.end();
            }

            uiBatch.begin();
            controller.checkPreScreenOverlay();
            controller.checkDemoOverlay();
            drawUIParts_lower();
            drawUIParts();
            uiBatch.end();

            // Runs after both batches have ended, because the ShapeRenderer uses its own begin/end
            // pair.
            if (debug) {
                drawDebug();
            }
        }
    }

    /**
     * The text layer is rebuilt only when the percentage changes, and it is shown without
     * blinking; it is still drawn on every call.
     */
    private void showAssetCheck() {
        int pc = controller.getAssetCheckPercent();
        if (pc != lastPC) { // Only re-render on change.
            tts = new imLayerStack();
            tts.setText(getFont(), imLayerStack.Align.TopRight, 1.0f, 1.0f,
                    0.5f, "ROM CHECK... " + P.IntToStr(pc) + "%", 0L, true);
            tts.setBlink(0L);
            tts.setTag("tappy");
            tts.setXOffset(1f);
            tts.setYOffset(0.5f);
            tts.setText("ROM CHECK... " + P.IntToStr(pc) + "%");
        }
        lastPC = pc;
        uiBatch.begin();
        tts.render(uiBatch, ppuX, ppuY);
        uiBatch.end();
    }

    /**
     * Tints the fade sprite white with alpha equal to fadeLevel; a level of exactly 0 draws
     * nothing.
     */
    private void drawFade() {
        if (fadeLevel != 0) {
            Sprite bg = fade.Surface();
            bg.setColor(new Color(1f, 1f, 1f, getFadeLevel()));
            bg.draw(spriteBatch);
        }
    }

    /**
     * An expiry of 0 keeps a part forever. A positive expiry shows it until created plus expiry
     * milliseconds. A negative expiry fails both tests, so the part is removed on its first pass.
     * Removals are gathered by tag and applied after the loop rather than during iteration.
     */
    public void drawUIParts() {
        long epoch = System.currentTimeMillis();
        TStringList removeMe = new TStringList();
        for (imLayerStack spr : getUi().sorted()) {
            String key = spr.getTag();
            if (spr.getExpiry_ms() == 0
                    || (spr.getExpiry_ms() > 0 && (spr.getCreated_ms() + spr
                            .getExpiry_ms()) > epoch)) {
                spr.render(uiBatch, ppuX, ppuY);
            } else {
                removeMe.add(key);
            }
        }
        for (String key : removeMe) {
            getUi().remove(key);
        }
    }

    /**
     * Same expiry and removal rules as drawUIParts(), applied to the lower stack, which render()
     * draws first.
     */
    public void drawUIParts_lower() {
        long epoch = System.currentTimeMillis();
        TStringList removeMe = new TStringList();
        for (imLayerStack spr : getUi_lower().sorted()) {
            String key = spr.getTag();
            if (spr.getExpiry_ms() == 0
                    || (spr.getExpiry_ms() > 0 && (spr.getCreated_ms() + spr
                            .getExpiry_ms()) > epoch)) {
                spr.render(uiBatch, ppuX, ppuY);
            } else {
                removeMe.add(key);
            }
        }
        for (String key : removeMe) {
            getUi_lower().remove(key);
        }
    }

    /**
     * Scales the overlays by pixels per unit; render() uses drawOverlaysNouveau() instead.
     */
    public void drawOverlays() {
        overlays.render(spriteBatch, ppuX, ppuY);
    }

    public void drawOverlaysNouveau() {
        overlays.renderGLPos(spriteBatch);
    }

    /**
     * Stretches each backdrop from the origin to width by height as set by setSize(). render()
     * uses drawBackdropsNouveau(), which draws each sprite at its own position.
     */
    public void drawBackdrop() {
        for (imGDXSprite spr : backdrops) {
            TextureRegion bg = spr.Surface();
            if (bg != null) {
                spriteBatch.draw(bg, 0, 0, width, height);
            }
        }
    }

    /**
     * Camera.unproject flips screen y and maps through the current zoomed camera, so the same
     * pixel gives different world points at different zoom levels.
     */
    public Vector3 screenPosToWorldPos(int px, int py) {
        Vector3 vec = new Vector3(px, py, 0);
        getCam().unproject(vec);

        return vec;
    }

    /**
     * Sprites whose surface is null are skipped.
     */
    public void drawBackdropsNouveau() {
        for (imGDXSprite spr : backdrops) {
            Sprite sfc = spr.Surface();
            if (sfc != null) {
                sfc.draw(spriteBatch);
            }
        }
    }

    public void drawHilightsNouveau() {
        for (imGDXSprite spr : hilights) {
            Sprite sfc = spr.Surface();
            if (sfc != null) {
                sfc.draw(spriteBatch);
            }
        }
    }

    public void drawHilights() {
        for (imGDXSprite spr : hilights) {
            TextureRegion bg = spr.Surface();
            if (bg != null) {
                spriteBatch.draw(bg, 0, 0, width, height);
            }
        }
    }

    /**
     * Places objects in pixel units scaled by ppuX and ppuY, rotating about a point half a unit
     * in. render() does not call this.
     */
    public void drawObjects() {
        for (int x = 0; x < map.Objects().size(); x++) {
            imGDXSprite spr = (imGDXSprite) map.Objects().get(x)
                    .Resource();
            if (spr.getActor().getVisible() && spr.Surface() != null) {
                spriteBatch.draw(spr.Surface(), spr.getPosition().x * ppuX,
                        spr.getPosition().y * ppuY,
                        ppuX * 0.5f, ppuY * 0.5f, spr.SIZEW * ppuX,
                        spr.SIZEH * ppuY, 1f, 1f, spr.Rotation());
            }
        }
    }

    /**
     * An object is drawn only if it has a resource, the object is visible, and its sprite is
     * visible and in the visible phase of its blink. Any tint lasts only for this draw: the colour
     * is reset to white afterwards so it does not carry over to other draws of the same Sprite.
     */
    public void drawObjectsNouveau() {
        for (imObject obj : map.Objects()) {
            imGDXSprite spr = (imGDXSprite) obj.Resource();
            if (spr != null && obj.getVisible() && spr.isVisible() && spr.isBlinkVisible()
                    && spr.Surface() != null) {
                Sprite sfc = spr.Surface();
                if (spr.isTintVisible()) {
                    sfc.setColor(spr.getTintColor());
                }
                sfc.draw(spriteBatch, 1f);
                sfc.setColor(Color.WHITE);
            }
        }
    }

    /**
     * Draws from actor visibility alone, without the blink or tint checks of drawObjectsNouveau().
     */
    public void drawObjectsNouveauBack() {
        for (int x = 0; x < map.Objects().size(); x++) {
            imGDXSprite spr = (imGDXSprite) map.Objects().get(x)
                    .Resource();
            if (spr.getActor().getVisible() && spr.Surface() != null) {
                Sprite sfc = spr.Surface();
                sfc.draw(spriteBatch, 1f);
            }
        }
    }

    /**
     * Alignment is tested before behaviour, so an object that is both evil and a treasure is
     * outlined red. Anything unmatched gets grey with zero alpha.
     */
    public Color debugColorFromType(imObject thing) {
        // Default is unknown ...
        Color result = new Color(0.5f, 0.5f, 0.5f, 0.0f);

        if (thing.Alignment().equals("evil")) {
            result = new Color(1.0f, 0.0f, 0.0f, 0.5f);
        } else if (thing.Alignment().equals("good")) {
            result = new Color(0.0f, 1.0f, 0.0f, 0.5f);
        } else if (thing.Behaviour().equals("treasure")) {
            result = new Color(0.75f, 0.5f, 0.0f, 0.0f);
        } else if (thing.Behaviour().equals("exit")) {
            result = new Color(1.0f, 1.0f, 0.0f, 0.0f);
        }

        return result;
    }

    /**
     * Outlines each visible sprite's bounds at its position, then the map area from (1, -10), 16
     * by 9, which spans x 1 to 17 and y -10 to -1.
     */
    public void drawDebug() {

        debugRenderer.setProjectionMatrix(getCam().combined);
        debugRenderer.begin(ShapeRenderer.ShapeType.Line);
        for (imGDXSprite block : map.Sprites()) {
            if (block.getActor().getVisible()) {
                Rectangle rect = block.getBounds();
                float x1 = block.getPosition().x;
                float y1 = block.getPosition().y;

                debugRenderer.setColor(debugColorFromType(block.getActor()));
                debugRenderer.rect(x1, y1, rect.width, rect.height);
            }
        }

        debugRenderer.rect(OFFSET_X, -CAMERA_HEIGHT, MAP_WIDTH,
                MAP_HEIGHT);
        debugRenderer.end();

    }

    public imUIParts getUi() {
        return ui;
    }

    public void setUi(imUIParts ui) {
        this.ui = ui;
    }

    public boolean isZoom() {
        return zoom;
    }

    public void setZoom(boolean zoom) {
        this.zoom = zoom;
    }

    /**
     * Picks one of four quarter-view centres: x is 4.5 or 13.5 and y is -3 or -8, with a 9 by 5
     * viewport over 10 steps. A point at (10, -6) picks (13.5, -8).
     */
    public void lookAt(Vector2 pos) {
        setZoom(true);
        float x = MAP_CENTER_X * 0.5f;
        float y = -3f;
        if (pos.x >= MAP_CENTER_X) {
            x += MAP_CENTER_X;
        }
        if (pos.y <= -5f) {
            y -= 5f;
        }
        startPanAndZoom(x, y, MAP_CENTER_X, CAMERA_HEIGHT / 2, 10, false);
    }

    /**
     * Starts from a box at (8.5, 4.5) that always contains that point, then grows it to cover
     * every good and evil object. The box is widened or heightened to the 1.8 ratio, with a
     * minimum of 9 by 5. Its centre is converted to world y and clamped so the view stays inside
     * the map. For objects spanning x 2..6 and y 3..7, the box is 2..8.5 by 2..8, giving a
     * viewport of 10.8 by 6. The centre (5.25, -5.5) is clamped to (5.9, -5.5), reached in 1 step.
     */
    public void flexDemoFocus() {
        imObjectArray arr1 = controller.world.MatchingObjects("alignment=good");
        imObjectArray arr2 = controller.world.MatchingObjects("alignment=evil");
        imObjectArray arr = new imObjectArray();
        for (imObject o : arr1) {
            arr.add(o);
        }
        for (imObject o : arr2) {
            arr.add(o);
        }
        setZoom(true);
        Vector2 pos = new Vector2(0, 0);
        float x1 = 8.5f;
        float y1 = 4.5f;
        float x2 = 8.5f;
        float y2 = 4.5f;
        for (imObject o : arr) {
            if (o.X() < x1) {
                x1 = o.X();
            }
            if (o.X() + 1 > x2) {
                x2 = o.X() + 1;
            }
            if (o.Y() - 1 < y1) {
                y1 = o.Y() - 1;
            }
            if (o.Y() + 1 > y2) {
                y2 = o.Y() + 1;
            }
        }
        float w = Math.abs(x1 - x2);
        float h = Math.abs(y1 - y2);

        float pr = 1.8f; // Platform aspect ratio
        float cr = w / h;

        if (cr > pr) {
            h = w / pr;
        } else if (pr > cr) {
            w = pr * h;
        }

        // Set min. zoom
        if (w < 9f) {
            w = 9f;
            h = 5f;
        }

        float cx = (x1 + x2) / 2f;
        float cy = (y1 + y2) / 2f;

        pos.x = cx;
        pos.y = -cy - 1 + OFFSET_Y;

        w /= 2;
        h /= 2;
        // The halving and doubling cancel out. y1 becomes -h/2 - 0.5, so the view's top edge
        // cannot rise above -0.5. y2 becomes -1.5h - 0.5.
        y1 = -h - OFFSET_Y;
        w *= 2;
        h *= 2;
        y2 = -h / 2 - OFFSET_Y - h;

        // Prevent scrolling off the left edge of the map
        if (pos.x < 0.5f + (w / 2)) {
            pos.x = 0.5f + (w / 2);
        }
        // Prevent scrolling off the right edge of the map
        if (pos.x + (w / 2) > CAMERA_WIDTH) {
            pos.x = CAMERA_WIDTH - (w / 2);
        }
        // Prevent scrolling off the top of the map
        if (pos.y > y1) {
            pos.y = y1;
        }
        // Prevent scrolling just off the bottom of the map
        if (pos.y < y2) {
            pos.y = y2;
        }
        // Prevent scrolling too far down the bottom of the map
        if (pos.y - (h / 2) < -10.5f) {
            pos.y = -10.5f + (h / 2);
        }

        startPanAndZoom(pos.x, pos.y, w, h, 1, false);
    }

    /**
     * Uses the same box, ratio and clamping logic as flexDemoFocus(). It covers the objects that
     * share this object's behaviour instead, and moves over 10 steps.
     */
    public void lookAtFluid(imObject obj) {

        // look at all objects having the same "behaviour"
        String match = "behaviour=" + obj.Behaviour();
        imObjectArray arr = controller.world.MatchingObjects(match);

        setZoom(true);
        Vector2 pos = new Vector2(0, 0);
        float x1 = 8.5f;
        float y1 = 4.5f;
        float x2 = 8.5f;
        float y2 = 4.5f;
        for (imObject o : arr) {
            if (o.X() < x1) {
                x1 = o.X();
            }
            if (o.X() + 1 > x2) {
                x2 = o.X() + 1;
            }
            if (o.Y() - 1 < y1) {
                y1 = o.Y() - 1;
            }
            if (o.Y() + 1 > y2) {
                y2 = o.Y() + 1;
            }
        }
        float w = Math.abs(x1 - x2);
        float h = Math.abs(y1 - y2);

        float pr = 1.8f; // Platform aspect ratio
        float cr = w / h;

        if (cr > pr) {
            h = w / pr;
        } else if (pr > cr) {
            w = pr * h;
        }

        // Set min. zoom
        if (w < 9f) {
            w = 9f;
            h = 5f;
        }

        float cx = (x1 + x2) / 2f;
        float cy = (y1 + y2) / 2f;

        pos.x = cx;
        pos.y = -cy - 1 + OFFSET_Y;

        w /= 2;
        h /= 2;
        y1 = -h - OFFSET_Y;
        w *= 2;
        h *= 2;
        y2 = -h / 2 - OFFSET_Y - h;

        // Prevent scrolling off the left edge of the map
        if (pos.x < 0.5f + (w / 2)) {
            pos.x = 0.5f + (w / 2);
        }
        // Prevent scrolling off the right edge of the map
        if (pos.x + (w / 2) > CAMERA_WIDTH) {
            pos.x = CAMERA_WIDTH - (w / 2);
        }
        // Prevent scrolling off the top of the map
        if (pos.y > y1) {
            pos.y = y1;
        }
        // Prevent scrolling just off the bottom of the map
        if (pos.y < y2) {
            pos.y = y2;
        }
        // Prevent scrolling too far down the bottom of the map
        if (pos.y - (h / 2) < -10.5f) {
            pos.y = -10.5f + (h / 2);
        }

        startPanAndZoom(pos.x, pos.y, w, h, 10, false);
    }

    /**
     * Clamps the centre to x 4.5..13.5 and y -8..-3. A 9 by 5 view then stays within x 0..18 and y
     * -10.5..-0.5. The caller's vector is changed in place.
     */
    public void lookAtFluid(Vector2 pos) {
        setZoom(true);
        float x1 = MAP_CENTER_X / 2f;
        float y1 = -3f;
        float x2 = 13.5f;
        float y2 = -8f;

        if (pos.x < x1) {
            pos.x = x1;
        }
        if (pos.x > x2) {
            pos.x = x2;
        }
        if (pos.y > y1) {
            pos.y = y1;
        }
        if (pos.y < y2) {
            pos.y = y2;
        }
        startPanAndZoom(pos.x, pos.y, CAMERA_WIDTH / 2, CAMERA_HEIGHT / 2, 5,
                false);
    }

    /**
     * Uses the same clamping as lookAtFluid(Vector2), but sets the camera at once instead of
     * queuing. The track is not cleared, so any pending entry overrides this on the next frame.
     */
    public void lookAtInstant(Vector2 pos) {
        setZoom(true);
        float x1 = CAMERA_WIDTH / 4;
        float y1 = -3f;
        float x2 = 13.5f;
        float y2 = -8f;

        if (pos.x < x1) {
            pos.x = x1;
        }
        if (pos.x > x2) {
            pos.x = x2;
        }
        if (pos.y > y1) {
            pos.y = y1;
        }
        if (pos.y < y2) {
            pos.y = y2;
        }
        getCam().position.x = pos.x;
        getCam().position.y = pos.y;
        getCam().viewportHeight = CAMERA_HEIGHT / 2;
        getCam().viewportWidth = CAMERA_WIDTH / 2;
        getCam().update();
        spriteBatch.setProjectionMatrix(getCam().combined);
    }

    /**
     * Step counts assume 25 fps, 0.04 s each, and are converted to the real frame rate: 10 steps
     * at 60 FPS is 0.4 s, or 24 frames. A move starts from the end of the queued track, so
     * successive calls chain. It queues the start state plus each interpolated state, then the
     * exact target, for stepsAtReal+1 entries. Exact float equality skips a move whose target
     * equals its start, unless force is set.
     */
    public void startPanAndZoom(float x, float y, float vpw, float vph,
            int steps, boolean force) {
        float c_vpw = getCam().viewportWidth;
        float c_vph = getCam().viewportHeight;
        float c_x = getCam().position.x;
        float c_y = getCam().position.y;

        float timeAt25 = (float) steps * .04f;
        int stepsAtReal = (int) Math.floor(timeAt25
                / (1f / controller.gamescreen.FPS));

        if (track.size() > 0) {
            CamPos last = track.get(track.size() - 1);
            c_vpw = last.viewPortWidth;
            c_vph = last.viewPortHeight;
            c_x = last.x;
            c_y = last.y;
        }

        // Nothing to queue if we're already at this point, unless forced
        if (x != c_x || y != c_y || vpw != c_vpw || vph != c_vph || force) {
            float n_vpw = vpw;
            float n_vph = vph;
            float n_x = x;
            float n_y = y;

            float dx = (n_x - c_x) / (float) stepsAtReal;
            float dy = (n_y - c_y) / (float) stepsAtReal;
            float dw = (n_vpw - c_vpw) / (float) stepsAtReal;
            float dh = (n_vph - c_vph) / (float) stepsAtReal;

            for (int z = 0; z < stepsAtReal; z++) {
                CamPos cp = new CamPos(c_x, c_y, c_vpw, c_vph);
                track.add(cp);

                // Apply
                c_x += dx;
                c_y += dy;
                c_vpw += dw;
                c_vph += dh;
            }
            track.add(new CamPos(n_x, n_y, n_vpw, n_vph));
        }
    }

    /**
     * Called once per frame by render(). Each call applies the front entry and also updates the
     * sprite batch projection so drawing follows the camera.
     */
    public void checkZoom() {
        if (track.size() != 0) {
            CamPos cp = track.get(0);
            track.remove(0);
            getCam().position.x = cp.x;
            getCam().position.y = cp.y;
            getCam().viewportHeight = cp.viewPortHeight;
            getCam().viewportWidth = cp.viewPortWidth;
            getCam().update();
            spriteBatch.setProjectionMatrix(getCam().combined);
        }
    }

    public void lookStandard() {
        setZoom(false);
        startPanAndZoom(MAP_CENTER_X, MAP_CENTER_Y, CAMERA_WIDTH,
                CAMERA_HEIGHT, 10, false);
    }

    /**
     * Converts the hold time to 40 ms steps: 1000 ms gives 25 steps. It then forces a move from
     * the track's end position to the same position, so identical entries are queued and
     * zoomComplete() stays false for about that long.
     */
    public void lookHold(long ms) {
        setZoom(false);
        long msPerFrame = 40L;
        int frames = (int) (ms / msPerFrame);
        float c_vpw = getCam().viewportWidth;
        float c_vph = getCam().viewportHeight;
        float c_x = getCam().position.x;
        float c_y = getCam().position.y;
        if (track.size() > 0) {
            CamPos last = track.get(track.size() - 1);
            c_vpw = last.viewPortWidth;
            c_vph = last.viewPortHeight;
            c_x = last.x;
            c_y = last.y;
        }
        startPanAndZoom(c_x, c_y, c_vpw, c_vph, frames, true);
    }

    /**
     * Drops any pending moves and returns to the full view over controller.zoomInSteps steps.
     */
    public void lookStandardSlowMo() {
        setZoom(false);
        track.clear();
        startPanAndZoom(MAP_CENTER_X, MAP_CENTER_Y, CAMERA_WIDTH,
                CAMERA_HEIGHT, controller.zoomInSteps, false);
    }

    /**
     * Drops pending moves and snaps to a 0.36 by 0.2 viewport, one fiftieth of the full view at
     * the same 1.8 ratio, centred on the map.
     */
    public void lookFar() {
        track.clear();
        setZoom(false);
        getCam().position.x = MAP_CENTER_X;
        getCam().position.y = MAP_CENTER_Y;
        getCam().viewportHeight = 0.2f;
        getCam().viewportWidth = 0.36f;
        getCam().update();
        spriteBatch.setProjectionMatrix(getCam().combined);
    }

    public imUIParts getUi_lower() {
        return ui_lower;
    }

    public void setUi_lower(imUIParts ui_lower) {
        this.ui_lower = ui_lower;
    }

    public boolean zoomComplete() {
        return (track.size() == 0);
    }

    public class CamTrack extends ArrayList<CamPos> {
        private static final long serialVersionUID = 4235826403513107945L;
    };

    /**
     * One queued camera state: a centre plus viewport size. The constructor sets all four fields,
     * overriding the full-view defaults.
     */
    public class CamPos {
        public float x = 0;
        public float y = 0;
        public float viewPortWidth = CAMERA_WIDTH;
        public float viewPortHeight = CAMERA_HEIGHT;

        public CamPos(float x, float y, float vpw, float vph) {
            this.x = x;
            this.y = y;
            this.viewPortWidth = vpw;
            this.viewPortHeight = vph;
        }
    }

    public float getFadeLevel() {
        return fadeLevel;
    }

    public void setFadeLevel(float fadeLevel) {
        this.fadeLevel = fadeLevel;
    }

    public float getFadeTarget() {
        return fadeTarget;
    }

    public void setFadeTarget(float fadeTarget) {
        this.fadeTarget = fadeTarget;
    }

    public float getFadeIncrement() {
        return fadeIncrement;
    }

    public void setFadeIncrement(float fadeIncrement) {
        this.fadeIncrement = fadeIncrement;
    }

    public OrthographicCamera getCam() {
        return cam;
    }

    /**
     * Does not update the sprite batch projection; that happens only in the methods that move the
     * camera.
     */
    public void setCam(OrthographicCamera cam) {
        this.cam = cam;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

}
