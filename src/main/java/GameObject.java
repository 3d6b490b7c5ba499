import javax.microedition.lcdui.Graphics;

/**
 * The world: two linked lists of objects (list 1 holds the pickups, list 0 everything else), the hero
 * (system type 500), the map layer objects (501, 502, 504, 505 draw map layers 0, 1, 3, 4; 506 does
 * nothing) and the level-record objects (types in {@link Updatable}). Positions are world pixels;
 * the hero and the hazards occupy a 16x16 box centred on their position.
 */
final class GameObject {
    /** linkId value meaning "no linked action". */
    static final int NONE = 0xFADEBEAD;
    static final int MAX_HEALTH = 5 * 64;

    static GameObject player, boss, activeObject, focusObject;
    static GameObject[] objectLists = new GameObject[2];
    /** Every live object; freed places are null. */
    static GameObject[] instances = new GameObject[16];
    /** Checkpoint header: s16 at 0 = a checkpoint exists, 2/4/6 hero position, 10 facing, 27 musicTrack. */
    static byte[] stateData = new byte[29];
    static int[] typeSprites = new int[0];
    static int frameTime, drawCount, updateCount, idleFrames, loadState;
    static boolean controlsEnabled, scriptsStarted, autoSpawn;
    /** SoftKeyMenu puts the play overlay's tap on the menu variant's slot once; nothing sets it here. */
    static boolean slotPickPending;
    /** While set, SoftKeyMenu arms the play screen's action button ('0'); nothing sets it here. */
    static boolean actionUnlocked;
    /** SoftKeyMenu arms the play screen's '#' button for the frame it is set; nothing sets it here. */
    static boolean actionFlash;
    private static int[][] templates = new int[0][];
    private static int effectDepth;

    int[] stats = new int[54], aimData = new int[8], params, extraValues;
    int posX, posY, depth, id, type, flags, extraFlags, fixedX, fixedY, fixedVx, fixedVy;
    int linkId = NONE, action, actionFrame, inputLock, dx, dy, dz, motionX, motionY;
    boolean targetLocked;
    Config animPlayer;
    GameObject nextObject, children;
    GameObject[] linked;
    private FontRenderer sprite;
    private int list, anim = -1, state, health = MAX_HEALTH, hurt;
    private boolean facingLeft;

    /**
     * Builds an object of a type from its params {id, x, y, anim, flags, flags2, ...} and appends it to
     * its list. Type 0 (hero start) moves the hero to x, y; type 3 (hazard) moves by params 6, 7 pixels
     * per tick.
     */
    static GameObject create(int type, int[] p) {
        GameObject o = new GameObject();
        o.type = type;
        o.params = p;
        o.id = p[0];
        o.setX(p[1]);
        o.setY(p[2]);
        o.flags = p[4];
        o.extraFlags = p[5];
        int n = getProperty(type, 17);
        if (n > 0) o.extraValues = new int[n];
        // the step levels have no main sprite: their hero uses slot 38, which only they load
        int s = type == 500 ? (GameCanvas.currentSlot < 0 ? 38 : GameCanvas.currentSlot)
                : type == -1 ? 13 : type == 30 ? typeSprites[p[6]]
                : type >= 0 && type < Updatable.spriteSlots.length ? Updatable.spriteSlots[type] : -1;
        if (s >= 0 && (o.sprite = GameCanvas.fonts[s]) != null) o.animPlayer = new Config(o.sprite, 0, 0);
        o.setAnimation(type == 500 ? 0 : p[3]);
        if (type == 500) player = o;
        if (type == 0) {
            player.setX(p[1]);
            player.setY(p[2]);
        }
        if (type == 3) {
            o.fixedVx = p[6] << 8;
            o.fixedVy = p[7] << 8;
        }
        GameObject t = objectLists[o.list = type == 2 ? 1 : 0];
        if (t == null) objectLists[o.list] = o;
        else {
            while (t.nextObject != null) t = t.nextObject;
            t.nextObject = o;
        }
        int i = 0;
        while (i < instances.length && instances[i] != null) i++;
        if (i == instances.length) {
            GameObject[] a = new GameObject[i * 2];
            System.arraycopy(instances, 0, a, 0, i);
            instances = a;
        }
        instances[i] = o;
        return o;
    }

    /** A transient object (flag 8192) of a type at x, y. */
    static GameObject spawn(int type, int x, int y) {
        return create(type, new int[] {0, x, y, -1, 8192, 0});
    }

    /** Sets the height (depth) at which the next effect is drawn. */
    static void setEffectDepth(int height) {
        effectDepth = height;
    }

    /** A transient effect playing animation anim of sprite slot 13 loops times; it goes when done. */
    static void spawnEffect(int x, int y, int anim, int loops) {
        GameObject e = spawn(-1, x, y);
        e.depth = effectDepth;
        e.anim = anim;
        if (e.animPlayer != null) e.animPlayer.setAnimation(anim, loops);
    }

    static GameObject findById(int id) {
        for (int i = 0; i < instances.length; i++) {
            if (instances[i] != null && instances[i].id == id) return instances[i];
        }
        return null;
    }

    void destroy() {
        GameObject p = null;
        for (GameObject o = objectLists[list]; o != null; p = o, o = o.nextObject) {
            if (o == this) {
                if (p == null) objectLists[list] = nextObject;
                else p.nextObject = nextObject;
                break;
            }
        }
        for (int i = 0; i < instances.length; i++) {
            if (instances[i] == this) instances[i] = null;
        }
        if (boss == this) boss = null;
        if (activeObject == this) activeObject = null;
    }

    static void releaseAll() {
        objectLists = new GameObject[2];
        instances = new GameObject[16];
        player = boss = activeObject = focusObject = null;
    }

    /** Drops the transient objects. */
    static void clearObjects() {
        for (int i = 0; i < instances.length; i++) {
            if (instances[i] != null && instances[i].hasFlag(8192)) instances[i].destroy();
        }
    }

    /** Gives the hero back full health and control before a level restarts or a checkpoint is restored. */
    static void resetPlayer() {
        player.resetState();
        player.setAction(0, 0);
        player.health = MAX_HEALTH;
    }

    /** Cheat: refills the hero's health. */
    static void refillHealth() {
        player.health = MAX_HEALTH;
    }

    // ---- templates: entry 0 of pack "/1", a typed int[][] of properties per type ----

    static void loadTemplates() {
        GameCanvas.openResourceFile("/1");
        templates = (int[][]) GameCanvas.readObject(0);
    }

    /** Property 0 of a template is the sprite slot of type-30 records naming it. */
    static void initTemplates() {
        typeSprites = new int[templates.length];
        for (int i = 0; i < typeSprites.length; i++) typeSprites[i] = getProperty(i, 0);
    }

    /** Property idx of a type's template (17 = number of extra saved values), 0 when absent. */
    static int getProperty(int type, int idx) {
        return type >= 0 && type < templates.length && idx < templates[type].length ? templates[type][idx] : 0;
    }

    /** Script command 104: sets (or clears) flag bits on the object with that id. */
    static void setObjectFlags(int id, int bits, boolean set) {
        GameObject o = findById(id);
        if (o != null) {
            if (set) o.setFlag(bits);
            else o.clearFlag(bits);
        }
    }

    // ---- update ----

    static void preUpdate() {
        controlsEnabled = true;
    }

    /** One game tick: object behaviour, animations, pickup count, effects and camera. */
    static void updateAll() {
        frameTime += GameCanvas.frameDelta;
        int taken = 0;
        for (int l = 0; l < 2; l++) {
            for (GameObject o = objectLists[l]; o != null; o = o.nextObject) {
                if (!o.hasFlag(4096)) o.update();
                else if (l == 1) taken++;
            }
        }
        player.stats[53] = taken;
        updateAnimations(0);
        updateAnimations(1);
        postUpdate();
    }

    /** Advances the animations of list l only. */
    static void updateAnimations(int l) {
        for (GameObject o = objectLists[l]; o != null; o = o.nextObject) {
            if (o.animPlayer != null && !o.hasFlag(4096)) o.animPlayer.update(GameCanvas.frameDelta);
        }
    }

    /** Removes finished effects and puts the camera on the hero, inside the map. */
    static void postUpdate() {
        for (int i = 0; i < instances.length; i++) {
            GameObject o = instances[i];
            if (o != null && o.type == -1 && (o.animPlayer == null || o.animPlayer.isAnimationDone())) o.destroy();
        }
        GameCanvas.cameraX = Math.max(0, Math.min(player.posX - GameCanvas.canvasWidth / 2, GameCanvas.mapPixelWidth - GameCanvas.canvasWidth));
        GameCanvas.cameraY = Math.max(0, Math.min(player.posY - GameCanvas.canvasHeight / 2, GameCanvas.mapPixelHeight - GameCanvas.canvasHeight));
    }

    private void update() {
        if (this == player) {
            if (inputLock > 0) inputLock--;
            else if (controlsEnabled && action == 0) {
                int mx = (key(4, 12) ? 1 : 0) - (key(3, 10) ? 1 : 0);
                int my = (key(2, 14) ? 1 : 0) - (key(1, 8) ? 1 : 0);
                if (mx != 0) facingLeft = mx < 0;
                state = mx != 0 || my != 0 ? 1 : 0;
                for (int i = 0; i < 4; i++) {
                    if (!blocked(posX + mx, posY)) posX += mx;
                    if (!blocked(posX, posY + my)) posY += my;
                }
            }
            idleFrames = state == 0 ? idleFrames + 1 : 0;
            if (hurt > 0) hurt--;
            for (int l = 0; l < 2; l++) {
                for (GameObject o = objectLists[l]; o != null; o = o.nextObject) {
                    if (o != this && !o.hasFlag(4096) && Math.abs(o.posX - posX) < 16 && Math.abs(o.posY - posY) < 16) touch(o);
                }
            }
        } else if (fixedVx != 0 || fixedVy != 0) {
            // moves by its fixed-point velocity and turns back at solid tiles
            if (blocked((fixedX + fixedVx) >> 8, posY)) fixedVx = -fixedVx;
            else posX = (fixedX += fixedVx) >> 8;
            if (blocked(posX, (fixedY + fixedVy) >> 8)) fixedVy = -fixedVy;
            else posY = (fixedY += fixedVy) >> 8;
        }
    }

    /** The hero meets o. */
    private void touch(GameObject o) {
        switch (o.type) {
            case 1:
                if (focusObject != o) {
                    focusObject = o;
                    saveCheckpoint();
                }
                break;
            case 2:
                o.setFlag(4096);
                break;
            case 3:
                if (hurt == 0) {
                    hurt = 15;
                    if ((health -= 64) <= 0) sendEvent(1007, 0, 0, 0, o);
                }
                break;
            case 4:
                sendEvent(1010, 0, 0, 0, o);
        }
    }

    private static boolean key(int a, int b) {
        return GameCanvas.isKeyHeld(a) || GameCanvas.isKeyHeld(b);
    }

    /** Whether a 16x16 box centred on x, y overlaps a solid tile (any non-zero tile; outside the map is 0x14). */
    private static boolean blocked(int x, int y) {
        for (int i = 0; i < 4; i++) {
            int px = x + ((i & 1) == 0 ? -8 : 7), py = y + (i < 2 ? -8 : 7);
            if (GameCanvas.getTileAt(px < 0 ? -1 : px / 20, py < 0 ? -1 : py / 20) != 0) return true;
        }
        return false;
    }

    /** Writes the checkpoint in the layout loadLevelState(true) reads back. */
    private static void saveCheckpoint() {
        GameCanvas.clearSaveBuffer();
        GameCanvas.writeShort(stateData, 0, (short) 1);
        GameCanvas.writeShort(stateData, 2, (short) player.posX);
        GameCanvas.writeShort(stateData, 4, (short) player.posY);
        GameCanvas.writeShort(stateData, 6, (short) player.depth);
        GameCanvas.writeShort(stateData, 10, (short) (player.facingLeft ? 1 : 0));
        GameCanvas.writeShort(stateData, 27, (short) GameCanvas.musicTrack);
        GameObject o;
        for (o = objectLists[0]; o != null; o = o.nextObject) {
            if (o.id > 0 && o != focusObject) GameCanvas.saveEntity(o);
        }
        int n = 0;
        for (o = objectLists[1]; o != null; o = o.nextObject) n += 6;
        GameCanvas.scoreBuffer = new byte[n];
        GameCanvas.clearEntityLog();
        for (o = objectLists[1]; o != null; o = o.nextObject) {
            if (o.id > 0) GameCanvas.logEntity(o);
        }
        GameCanvas.saveRecord();
    }

    /** 1010 completes the level (state 21); 1007 ends the hero (action 0x10000) and the game (state 20). */
    void sendEvent(int event, int a, int b, int c, GameObject from) {
        if (event == 1010) GameCanvas.setNextState(21);
        if (event == 1007) {
            action = 0x10000;
            GameCanvas.setNextState(20);
        }
    }

    // ---- draw ----

    /** Draws lists first..1: layer objects draw their map layer, the others their animation. */
    static void drawAll(int first) {
        for (; first < 2; first++) {
            for (GameObject o = objectLists[first]; o != null; o = o.nextObject) {
                int layer = o.type - 501;
                if (layer >= 0 && layer < 5) Config.drawLayer(layer, GameCanvas.cameraX, GameCanvas.cameraY);
                else if (!o.hasFlag(4096)) o.render(0, -1, -1);
            }
        }
        drawCount++;
    }

    static void beginFrame() {
        drawAll(0);
    }

    /** Draws this object's animation at screen x, y; -1 means its own position on screen. */
    void render(int mode, int x, int y) {
        if (animPlayer != null && anim >= 0) {
            animPlayer.x = x == -1 ? posX - GameCanvas.cameraX : x;
            animPlayer.y = y == -1 ? posY - depth - GameCanvas.cameraY : y;
            animPlayer.draw();
        }
    }

    /** Draws frame (or, for -1, the frame the draw clock picks) of animation anim at screen x, y. */
    static void drawSprite(FontRenderer s, int anim, int x, int y, int flags, int frame) {
        s.drawAnimFrame(GameCanvas.screenGraphics, anim, frame < 0 ? drawCount % s.getAnimLength(anim) : frame, x, y, flags, 0, 0);
    }

    static void drawBossBar() {
        Graphics g = GameCanvas.screenGraphics;
        g.setColor(0xFF0000);
        g.fillRect(60, 4, boss.getHealth() * 120 / boss.getMaxHealth(), 4);
    }

    /** The hero has stood still for over 15 ticks. */
    static boolean isIdle() {
        return idleFrames > 15;
    }

    static boolean isExtraBarShown() {
        return player.stats[37] > 0;
    }

    static void clearActive() {
        activeObject = null;
    }

    // ---- angles (1024 to the circle) ----

    static int normalizeAngle(int a) {
        return a & 1023;
    }

    static int angleOf(int dx, int dy) {
        return GameCanvas.atan2Fixed(dy, dx);
    }

    static int distanceOf(int dx, int dy) {
        int n = dx * dx + dy * dy, r = 0;
        while ((r + 1) * (r + 1) <= n) r++;
        return r;
    }

    // ---- instance state ----

    int getHealth() {
        return health;
    }

    int getMaxHealth() {
        return MAX_HEALTH;
    }

    /** 0 standing, 1 walking, or a state set from outside. */
    int getState() {
        return state;
    }

    boolean hasState(int s) {
        return state == s;
    }

    void setState(int s) {
        state = s;
    }

    void resetState() {
        state = inputLock = hurt = 0;
    }

    /** The flag word: 4096 inactive, 8192 transient. */
    boolean hasFlag(int f) {
        return (flags & f) != 0;
    }

    void setFlag(int f) {
        flags |= f;
    }

    void clearFlag(int f) {
        flags &= ~f;
    }

    boolean isRunning() {
        return !hasFlag(4096);
    }

    /** A level-record object (not a system object). */
    boolean isEligible() {
        return id > 0;
    }

    FontRenderer getSprite() {
        return sprite;
    }

    void setFacing(boolean left) {
        facingLeft = left;
    }

    boolean isFacingLeft() {
        return facingLeft;
    }

    void setX(int x) {
        fixedX = (posX = x) << 8;
    }

    void setY(int y) {
        fixedY = (posY = y) << 8;
    }

    /** Keeps the position inside the map. */
    void clampToMap() {
        setX(Math.max(0, Math.min(posX, GameCanvas.mapPixelWidth - 1)));
        setY(Math.max(0, Math.min(posY, GameCanvas.mapPixelHeight - 1)));
    }

    int getGroundOffset() {
        return depth;
    }

    int[] getPosition(int n) {
        return new int[] {depth, posY, posX};
    }

    void resetVelocity() {
        fixedVx = fixedVy = 0;
    }

    /** Circular motion: angle (16.16, in dz) and radius (dx) around motionX, motionY. */
    void setMotion(int angle, int radius) {
        dz = angle;
        dx = radius;
    }

    void setMotion(int angle) {
        setMotion(angle, 0);
    }

    /** Current animation id. */
    int getAnim() {
        return anim;
    }

    void setAnimation(int id) {
        anim = id;
        if (animPlayer != null && id >= 0) animPlayer.setAnimation(id, -1);
    }

    /** Animation id plus the action word split into its high and low halves. */
    void setGraphic(int id, int act, int frame) {
        setAnimation(id);
        setAction(act, frame);
    }

    /** -2 the default animation, -3 none; frame >= 0 also sets the frame. */
    void setAnim(int id, int frame, int unused) {
        setAnimation(id == -2 ? (this == player ? 0 : params[3]) : id == -3 ? -1 : id);
        if (frame >= 0 && animPlayer != null) animPlayer.setFrame(frame);
    }

    /** Resets the default animation of this object and the ones after it. */
    void resetAnimations() {
        for (GameObject c = this; c != null; c = c.nextObject) c.setAnim(-2, 0, 0);
    }

    void setAction(int act, int frame) {
        action = act;
        actionFrame = frame;
    }

    /** The high half of the linked action word (0 without one). */
    int getAction() {
        return linkId == NONE ? 0 : linkId & 0xFFFF0000;
    }

    int getActionFrame() {
        return linkId == NONE ? 0 : linkId & 0xFFFF;
    }
}
