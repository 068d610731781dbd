import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

 private String serverUrl = "http://portal.example/gamecms/go/jpgd";

  private Image logoImage;
  private boolean paused;
  private static int pendingAction;
  public static byte mode;
  public static int score;
  public static boolean soundOn;
  
  public static Image[] fireFrames;

  private Image buttonImage;
  public static QuestStage progress;
  public static Image titleImage2;

  public static Image iconImage;
  private Image arrowImage2;
  private Image arrowImage3;
  private Image backgroundImage2;

  private final byte[][] actionTable = { { 1, 2, 3, 4, 5, 6 }, { 11, 12, 13, 14, 15, 16 } };
  private final byte[] rewardIds = { 21, 22, 23 };
  private int initialValue = 100;

  private int[] ownedCounts;
  private int[] potionCounts;
  private Image backgroundImage3;
  private Image arrowImage4;
  private Image[] effectFrames;
  private Image[] images;
  private int[] animDelays;
  private Image[] buttonImages2;
  private Image equipImage;
  private Image bonusImage;
  private Image extraImage;
  private static byte state;
  private Font textFont;
  private int lineHeight;
  private static CommandPak commandPak;

  public static int screenWidth;
  public static int screenHeight;
  
  private static Image introImage;
  private static Image[] levelFrames;
  private static Image levelImage;
  private byte[][] groundTiles;
  private byte[][] blockMap;
  private Image background;
  static Sprite player;
  private static int actorCount;
  private static int effectCount;
  static Sprite[] actors = new Sprite[30];
  private static Effect[] effects2 = new Effect[10];
  static int cameraX;
  static int cameraY;
  private int mapCols;
  private int mapRows;
  private int tileWidth;
  private int tileHeight;
  private boolean hitWall;
  private boolean hitEnemy;
  private int actorIndex;
  private static int expTotal;
  private static String[] menuItems;
  private byte bonusTier;
  private int frameCounter;
  public static MenuSlot[] variables = new MenuSlot[4];
  private String currentScript;
  private int cursorX2;
  private int cursorY2;
  private int fadeWidth;
  private int fadeHeight;
  private static int spinProgress = 0;
  private static int arcDegrees = 360;
  private static int animFrame;
  private static short[] collisionMap = null;

  private boolean canMove(Sprite s)
  {
    // Both flags describe only the latest call.
    this.hitWall = false;
    this.hitEnemy = false;
    // Tile probes use the position after dx/dy plus the look-ahead. The map-edge test uses only
    // the current position plus the look-ahead.
    int newX = s.x + s.dx;
    int newY = s.y + s.dy;
    int headX = s.x;
    int headY = s.y;
    switch (s.direction)
    {
    case 1:
      // Other kinds look 2 pixels ahead the way stepSprite moves them. Kind 0 uses the opposite
      // sign, and 4 pixels horizontally.
      newY += (s.kind == 0 ? 2 : -2);
      headY += (s.kind == 0 ? 2 : -2);
      break;
    case 2:
      newY += (s.kind == 0 ? -2 : 2);
      headY += (s.kind == 0 ? -2 : 2);
      break;
    case 3:
      newX += (s.kind == 0 ? 4 : -2);
      headX += (s.kind == 0 ? 4 : -2);
      break;
    case 4:
      newX += (s.kind == 0 ? -4 : 2);
      headX += (s.kind == 0 ? -4 : 2);
    }if (s.kind == 0) {
      // Kind 0 leaving the map returns false without setting hitWall. Other kinds need a 10-pixel
      // margin and do set it.
      if ((headX < 4) || (headY < 0) || (headX >= this.mapCols * this.tileWidth) || (headY + s.height >= this.mapRows * this.tileHeight))
        return false;
    }
    else if ((headX < 10) || (headY < 10) || (headX + s.width >= this.mapCols * this.tileWidth) || (headY + s.height >= this.mapRows * this.tileHeight))
    {
      this.hitWall = true;
      return false;
    }

    // Nine probes cover the hit box: four corners, four edge midpoints and the centre. Any
    // impassable tile blocks the move.
    if (!isPassable((newX + s.hitW / 2) / this.tileWidth, newY / this.tileHeight))
    {
      this.hitWall = true;
      return false;
    }
    if (!isPassable((newX + s.hitW / 2) / this.tileWidth, (newY + s.hitH) / this.tileHeight))
    {
      this.hitWall = true;
      return false;
    }
    if (!isPassable(newX / this.tileWidth, (newY + s.hitH / 2) / this.tileHeight))
    {
      this.hitWall = true;
      return false;
    }
    if (!isPassable((newX + s.hitW) / this.tileWidth, (newY + s.hitH / 2) / this.tileHeight))
    {
      this.hitWall = true;
      return false;
    }
    if (!isPassable(newX / this.tileWidth, newY / this.tileHeight))
    {
      this.hitWall = true;
      return false;
    }
    if (!isPassable((newX + s.hitW) / this.tileWidth, newY / this.tileHeight))
    {
      this.hitWall = true;
      return false;
    }
    if (!isPassable((newX + s.hitW) / this.tileWidth, (newY + s.hitH) / this.tileHeight))
    {
      this.hitWall = true;
      return false;
    }
    if (!isPassable(newX / this.tileWidth, (newY + s.hitH) / this.tileHeight))
    {
      this.hitWall = true;
      return false;
    }
    if (!isPassable((newX + s.hitW / 2) / this.tileWidth, (newY + s.hitH / 2) / this.tileHeight))
    {
      this.hitWall = true;
      return false;
    }

    boolean ok = true;

    // Block on nearby visible actors of another group that overlap the next position
    for (int i = 0; i < actorCount; i++) {
      if (isVisible(actors[i]) && ((actors[i].kind < 20) || (actors[i].kind == 25)) && (actors[i].active)) {
        // These distances are in tiles. Only actors within 6 tiles on both axes are tested.
        int dx = Math.abs(actors[i].x - s.x) / this.tileWidth;
        int dy = Math.abs(actors[i].y - s.y) / this.tileHeight;
        if ((actors[i].group != s.group) && (dx < 6) && (dy < 6))
        {
          if (actors[i].contains(newX, newY))
            ok = false;
          else if (actors[i].contains(newX + s.hitW, newY))
            ok = false;
          else if (actors[i].contains(newX, newY + s.hitH))
            ok = false;
          else if (actors[i].contains(newX + s.hitW, newY + s.hitH))
            ok = false;
          else if (actors[i].contains(newX + s.hitW / 2, newY + s.hitH / 2)) {
            ok = false;
          }

          if (!ok)
          {
            // A non-player running into kind 0 sets hitEnemy. Kind 0 running into a living actor
            // sets neither flag. Every other block sets hitWall.
            if ((s.kind != 0) || (actors[i].health <= 0)) {
              if ((s.kind != 0) && (actors[i].kind == 0))
                this.hitEnemy = true;
              else {
                this.hitWall = true;
              }
            }
            return false;
          }
        }
      }
    }

    return true;
  }

  private static void stepSprite(Sprite s)
  {
    if ((s == null) || (!s.active))
      return;
    switch (s.direction)
    {
    case 1:
      s.drawY -= 2;
      s.y -= 2;
      break;
    case 2:
      s.drawY += 2;
      s.y += 2;
      break;
    case 3:
      s.drawX -= 2;
      s.x -= 2;
      break;
    case 4:
      s.drawX += 2;
      s.x += 2;
    }
  }

  private boolean isPassable(int mapX, int mapY)
  {
    // Cells outside the map count as blocked. A cell is open only when its ground tile is positive
    // and its blockMap entry is not negative. Both arrays are indexed [column][row].
    if ((mapX >= 0) && (mapX < this.mapCols) && (mapY >= 0) && (mapY < this.mapRows) && (this.groundTiles[mapX][mapY] > 0) && (this.blockMap[mapX][mapY] >= 0))
    {
      return true;
    }
    return false;
  }

  private static boolean isVisible(Sprite s) {
    if ((s == null) || (!s.active))
      return false;
    // tryScroll keeps the camera offsets at or below 0, so their absolute value is the view's
    // world origin. There is a margin of two sprite widths on the left and one on the right. Kind
    // 27 counts as visible whenever it is active.
    if ((s.x + 2 * s.width > Math.abs(cameraX)) && (s.y + s.height > Math.abs(cameraY)) && (s.x - s.width < Math.abs(cameraX) + screenWidth) && (s.y < Math.abs(cameraY) + screenHeight) || (s.kind == 27))
    {
      return true;
    }
    return false;
  }

  private static boolean isPastCenter(int direction)
  {
    int centerX = player.drawX + player.width / 2;
    int centerY = player.drawY + player.height / 2;
    int halfScreenW = screenWidth >> 1;
    int halfScreenH = screenHeight >> 1;
    if (direction == 3) {
      if (centerX < halfScreenW)
        return false;
      return true;
    }
    if (direction == 4) {
      if (centerX > halfScreenW)
        return false;
      return true;
    }
    if (direction == 1) {
      if (centerY < halfScreenH)
        return false;
      return true;
    }
    if (direction == 2) {
      if (centerY > halfScreenH)
        return false;
      return true;
    }
    return true;
  }

  private boolean tryScroll(int direction, int speed) {
    switch (direction) {
    case 1:
      // The camera stays between screen size minus map size and 0, moving 2 pixels at a time. For
      // example, a 176-pixel screen over 40 tiles of 16 gives cameraX from -464 to 0.
      if (cameraY > screenHeight - this.mapRows * this.tileHeight) {
        cameraY -= 2;
        return true;
      }
      return false;
    case 2:
      if (cameraY < 0) {
        cameraY += 2;
        return true;
      }
      return false;
    case 3:
      if (cameraX > screenWidth - this.mapCols * this.tileWidth) {
        cameraX -= 2;
        return true;
      }
      return false;
    case 4:
      if (cameraX < 0) {
        cameraX += 2;
        return true;
      }
      return false;
    }
    // Unknown directions report success, so scrollCamera then calls moveToward.
    return true;
  }

  private void scrollCamera(int direction)
  {
    // The map scrolls only when the player's centre is at or past the screen centre and the camera
    // has room. Otherwise the sprite moves within the screen.
    if (isPastCenter(direction)) {
      if (tryScroll(direction, 2))
        player.moveToward(direction);
      else
        player.moveInView(direction, 0, 0, screenWidth, screenHeight, 2);
    }
    else
      player.moveInView(direction, 0, 0, screenWidth, screenHeight, 2);
  }

  private void panView(int failDir, int failTile)
  {
    // The view is rebuilt by replaying 2-pixel scroll steps from the origin, so camera and player
    // end as if walked there. For example, failDir 5 with 16-pixel tiles gives 40 steps. player
    // must be set.
    cameraY = 0;
    cameraX = 0;
    player.reset();
    for (int i = 0; i < failDir * this.tileWidth; i += 2)
      scrollCamera(3);
    for (int i = 0; i < failTile * this.tileHeight; i += 2)
      scrollCamera(1);
  }

  private void clearLevel(boolean full)
  {
    // player is null afterwards, so nothing reading it may run until a level spawns one.
    // References are dropped before each System.gc() so the level data can be reclaimed.
    player = null;
    for (int i = 0; i < actorCount; i++)
      actors[i] = null;
    for (int i = 0; i < effectCount; i++)
      effects2[i] = null;
    actorCount = 0;
    effectCount = 0;
    levelImage = null;
    this.background = null;
    this.bonusImage = null;
    this.extraImage = null;
    clearScene();
    System.gc();
    this.groundTiles = (this.blockMap = null);
    commandPak = null;
    System.gc();
    this.frameCounter = 0;
  }
  
  private Sprite spawnSprite(int kind, int valG, int startX, int x, int y, int dropLv, int valJ)
  {
    // Ids start at 1. actors holds 30 entries, so at most 30 spawns fit between clearLevel calls.
    actorIndex += 1;
    Sprite s = new Sprite(kind, actorIndex);
    s.faction = valG;
    s.setState(valG == 1 ? 3 : 4);
    // startX and x are tile coordinates scaled to pixels. The sprite starts active only when y is
    // 1.
    s.x = (startX * this.tileWidth);
    s.y = (x * this.tileHeight);
    s.active = (y == 1);
    if (s.kind != 0) {
      s.level = dropLv;
      s.exp = 10;
    }
    if (s.kind == 27)
      s.variant = valG;
    s.extra = valJ;
    actors[actorCount] = s;
    actorCount += 1;

    return s;
  }

  private void setPendingMessage(String text) {
    expTotal = 0;
    this.currentScript = text;
    score = -1;
    state = 9;
  }

  private void loadLevel() {
    levelFrames = null;
    commandPak = null;
    System.gc();
    this.frameCounter = 0;
    expTotal = 0;
    setMessage(this.currentScript);

    if (pendingAction < 0) {
      pendingAction = 0;
      // The loss is 3 percent of the experience between the previous and current level. For
      // example, 600 and 1000 give 3*400/100 = 12. Gold drops by level*100, clamped at 0, and
      // pendingAction is reset so this applies once.
      int loss = 3 * (expForLevel(player.level) - expForLevel(player.level - 1)) / 100;
      player.exp -= loss;
      int gold = player.level * 100;
      player.gold -= gold;
      if (player.gold < 0) {
        player.gold = 0;
      }
      setMessage("损失" + loss + "经验，" + player.level * 100 + "金钱");
    }
    if (variables[2].type == 0) {
      this.arrowImage2 = loadImage("/right.png");
    } else if (variables[2].type == 1) {
      this.arrowImage2 = loadImage("/right.png");
      arrowImage3 = loadImage("/up.png");
      this.backgroundImage2 = loadImage("/down.png");
    } else if (variables[2].type == 2) {
      this.arrowImage2 = loadImage("/right.png");
      this.backgroundImage2 = loadImage("/down.png");
    } else if (variables[2].type == 3) {
      this.arrowImage2 = loadImage("/right.png");
    } else if (variables[2].type == 4) {
      this.arrowImage2 = loadImage("/right.png");
    } else if (variables[2].type == 5) {
      this.arrowImage2 = loadImage("/right.png");
      this.backgroundImage2 = loadImage("/down.png");
    } else if (variables[2].type == 6) {
      this.arrowImage2 = loadImage("/right.png");
      arrowImage3 = loadImage("/up.png");
      this.buttonImage = loadImage("/hole.png");
      if ((progress.stage == 7) && (!progress.active)) {
        if ((progress.finalBattle == 0) && (!progress.messageSeen[1]))
          progress.messageSeen[1] = true;
        spawnSprite(1, 1, 19, 9, 1, 0, -1);
      }
    } else if (variables[2].type == 7) {
      this.arrowImage2 = loadImage("/right.png");
      arrowImage3 = loadImage("/up.png");
    } else if (variables[2].type == 8) {
      this.arrowImage2 = loadImage("/right.png");
    } else if (variables[2].type == 9) {
      this.arrowImage2 = loadImage("/right.png");
    } else if (variables[2].type == 10) {
      this.arrowImage2 = loadImage("/right.png");
      this.backgroundImage2 = loadImage("/down.png");
    } else if (variables[2].type == 11) {
      if ((progress.stage == 11) && (!progress.active) && (!progress.messageSeen[4])) {
        if (progress.finalBattle == 1)
          progress.messageSeen[4] = true;
        spawnSprite(4, 1, 19, 20, 1, 0, -1);
      }
      if (progress.stage == 12) {
        spawnSprite(4, 1, 19, 20, 1, 0, -1);
      }
      this.arrowImage2 = loadImage("/right.png");
    } else if (variables[2].type == 12) {
      fireFrames = new Image[2];
      for (int i = 0; i < fireFrames.length; i++) {
        fireFrames[i] = loadImage("/fire" + i + ".png");
      }
    }
    this.arrowImage4 = null;
    this.backgroundImage3 = null;
    this.fadeHeight = 0;
    state = 6;
    this.paused = false;
  }

  private void drawTextLines(Graphics g, int x, int y)
  {
    g.setColor(16777215);
    for (int i = 0; i < menuItems.length; i++)
    {
      // Tier n highlights line 0 and lines 3 to n+2, each tier in its own colour; tier 3 marks
      // lines 0, 3, 4 and 5. Tier 0 draws all lines white, and tiers above 4 draw nothing.
      if (bonusTier == 0) {
        g.drawString(menuItems[i], x, y + i * this.lineHeight, 0);
      } else if (bonusTier == 1) {
        if ((i == 0) || ((i > 2) && (i < 4)))
        {
          g.setColor(0, 255, 0);
          g.drawString(menuItems[i], x, y + i * this.lineHeight, 0);
        }
        else {
          g.setColor(16777215);
          g.drawString(menuItems[i], x, y + i * this.lineHeight, 0);
        }
      } else if (bonusTier == 2) {
        if ((i == 0) || ((i > 2) && (i < 5)))
        {
          g.setColor(15267336);
          g.drawString(menuItems[i], x, y + i * this.lineHeight, 0);
        }
        else {
          g.setColor(16777215);
          g.drawString(menuItems[i], x, y + i * this.lineHeight, 0);
        }
      } else if (bonusTier == 3) {
        if ((i == 0) || ((i > 2) && (i < 6)))
        {
          g.setColor(0, 0, 255);
          g.drawString(menuItems[i], x, y + i * this.lineHeight, 0);
        }
        else {
          g.setColor(16777215);
          g.drawString(menuItems[i], x, y + i * this.lineHeight, 0);
        }
      } else if (bonusTier == 4)
        if ((i == 0) || ((i > 2) && (i < 7)))
        {
          g.setColor(11143414);
          g.drawString(menuItems[i], x, y + i * this.lineHeight, 0);
        }
        else {
          g.setColor(16777215);
          g.drawString(menuItems[i], x, y + i * this.lineHeight, 0);
        }
    }
  }

  private void drawMinimap(Graphics g)
  {
    g.setClip(screenWidth - this.equipImage.getWidth(), 0, this.equipImage.getWidth(), this.equipImage.getHeight());
    g.drawImage(this.equipImage, screenWidth - this.equipImage.getWidth(), 0, 0);
    g.setColor(65280);
    // The position is scaled onto a 20-by-20 grid at offset (7, 6) in the corner image. For
    // example, x 320 on a 640-pixel map gives cellX 10. The clip stays on the corner.
    int cellX = 20 * player.x / (this.mapCols * this.tileWidth);
    int cellY = 20 * player.y / (this.mapRows * this.tileHeight);
    g.fillRect(screenWidth - this.equipImage.getWidth() + 7 + cellX, cellY + 6, 1, 1);
  }

  private static void drawMirrored(Graphics g, Image img, int x, int y, int anchor)
  {
    // Transform 2 mirrors, and 5 and 6 rotate by 90 and 270. Each of these helpers draws with
    // anchor 0 (top-left), whatever anchor is passed.
    g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 2, x, y, 0);
  }

  private static void drawRotated270(Graphics g, Image img, int x, int y, int anchor)
  {
    g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 6, x, y, 0);
  }

  private static void drawRotated90(Graphics g, Image img, int x, int y, int anchor)
  {
    g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 5, x, y, 0);
  }

  private void drawTextBox(Graphics g, int x, int y, int w, int h)
  {
    g.setFont(this.textFont);
    g.setColor(16777215);
    // The inset fill leaves a 1-pixel white border.
    g.fillRect(x, y, w, h);
    g.setColor(5328462);
    g.fillRect(x + 1, y + 1, w - 2, h - 2);
  }

  private void drawFade(Graphics g, int step)
  {
    g.setColor(0);
    g.setClip(0, 0, screenWidth, screenHeight);
    // This is an 11-by-19 grid of 25-pixel cells, each drawn as a fadeWidth by fadeHeight black
    // square.
    for (int i = 0; i < 11; i++) {
      for (int j = 0; j < 19; j++) {
        g.fillRect(this.cursorX2 + i * 25, this.cursorY2 + j * 25, this.fadeWidth, this.fadeHeight);
      }
    }
    if (step == 0) {
      // Each call grows the squares by up to 3 pixels, to 16. Once fadeHeight is 16, every
      // remaining iteration calls loadLevel, so the caller must leave step 0 then. From 0 it takes
      // 6 calls, and the sixth runs loadLevel twice.
      for (int i = 0; i < 3; i++) {
        if (this.cursorX2 >= 0)
          this.cursorX2 -= 1;
        if (this.fadeWidth < 16)
          this.fadeWidth += 1;
        if (this.cursorY2 >= 0)
          this.cursorY2 -= 1;
        if (this.fadeHeight < 16)
          this.fadeHeight += 1;
        else {
          loadLevel(variables[2].type > 0 ? 1 : 0);
          pendingAction = -1;
          player.setFrame(0);
        }
      }
    } else if (step == 1) {
      // Step 1 shrinks the squares back to 0 and moves their origin toward 8.
      for (int i = 0; i < 3; i++) {
        if (this.cursorX2 < 8)
          this.cursorX2 += 1;
        if (this.fadeWidth > 0)
          this.fadeWidth -= 1;
        if (this.cursorY2 < 8)
          this.cursorY2 += 1;
        if (this.fadeHeight > 0)
          this.fadeHeight -= 1;
      }
    }
  }

  // Reveals the intro image line by line with a sine wobble; true once the animation is nearly done
  private static boolean drawSpinIntro(Graphics g, int angle)
  {
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    if (++spinProgress >= 50)
      spinProgress = 50;
    int p = spinProgress;
    Image img = introImage;
    int x = 0;
    int y = 0;
    int srcH = img.getHeight();
    int cx = x + img.getWidth() / 2;
    // Over 50 steps the slit widens to full width while the wobble shrinks to zero. For example,
    // width 160 at p 25 gives slitW 80 and offsetAmt 20.
    int slitW = img.getWidth() * p / 50;
    int offsetAmt = img.getWidth() * (50 - p) / 200;
    // Phase starts at p*7.2 degrees and each row adds 1440/srcH, so the wobble spans about four
    // periods down the image. For example, srcH 320 gives phaseStep 4 and 1280 degrees in all.
    // Images taller than 1440 rows get phaseStep 0 and one offset for every row.
    int phase = p * 360 / 50;
    int phaseStep = 1440 / srcH;
    for (int i = 0; i < srcH; i++) {
      int idx = phase % 360;
      // The table is scaled by 1024, so >>10 gives an offset between -offsetAmt and offsetAmt.
      int offset = offsetAmt * collisionMap[idx] >> 10;
      g.setClip(cx + offset - slitW / 2, y + i, slitW, 1);
      g.drawImage(introImage, x + offset, y, 20);
      phase += phaseStep;
    }
    if (spinProgress >= 40)
      return true;
    return false;
  }

  // Builds a sine table with one entry per degree, scaled by 1024
  private static void initSineTable()
  {
    animFrame = arcDegrees >> 1;
    // This must run before drawSpinIntro, which indexes the table by phase % 360.
    collisionMap = new short[arcDegrees];
    // S is degrees per radian in integers: 360*10000/2/31415 = 57. Each step turns a pair by one
    // degree: as holds the cosine and sz the sine, both scaled by S*1024, so sz/S is the sine
    // scaled by 1024.
    int S = arcDegrees * 10000 / 2 / 31415;
    int as = S * 1024;
    int sz = 0;
    for (int i = 0; i < arcDegrees; i++) {
      int as_ = sz / S;
      collisionMap[i] = (short)as_;
      as -= as_;
      sz += as / S;
    }

    // Rounding drift in the recurrence leaves these entries slightly off, so they are pinned to
    // exact values. arcDegrees must stay above 270 for these indexes.
    collisionMap[180] = 0;
    collisionMap[270] = -1024;
  }
}
