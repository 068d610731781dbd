import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that draws the map exit markers and the HUD, switches maps at exits, and applies damage
 * to the hero.
 */
public final class GameCanvas extends Canvas implements Runnable {

	private String portalUrl = "http://portal.example/gamecms/go/jpgd";
	private static int globalCounter;
	private boolean running;
	private Image t_hp_b;
	private static int undeadDelay;
	public static byte screenType;
	public static int selectedIndex;
	private long lastTime;
	private Image markerImage;
	public static QuestStage stages;
	public static Image backgroundImage;
	public static Image overlayImage;
	private Image seal;
	private Image upArrow;
	private Image downArrow;
	private int progressMax = 100;
	private Image[] images;
	private Image hp_t;
	private Image mp_t;
	private Image exp_t;
	private Image ic_bg;
	private Image mb_pic;
	private Image statusImage;
	private Image[] itemimg;
	private int[] lengxtime;
	private boolean[] flag;
	private byte[] itemnum;
	private Image[] iconImages;
	private Image itemkuang;
	private Image boxImage;
	private Image barImage;
	private Image menuImage;
	private Image cornerImage;
	private static byte gameState;
	private int[] nums;
	private static ResourceCache cache;
	public static int screenw;
	public static int screenh;
	private static Image[] load_imgs;
	static Image tf;
	static Sprite player;
	static int mapOffsetX;
	static int mapOffsetY;
	private int world_w;
	private int world_h;
	private int mpic_width;
	private int mpic_high;
	private int damageDealt;
	private static int tiems;
	private int frameCounter;
	private static int dialog_running;
	public static MapSetting[] setings = new MapSetting[4];
	/**
	 * Parallel to labelOffsets: labels[k] names the map loaded for the exit on tile
	 * labelOffsets[k]. A null label makes that exit inactive.
	 */
	private String[] labels;
	private int[] labelOffsets;
	private int hudOffsetY;
	private int x_off_y;

	private void drawSeals(Graphics g) { // 绘制地图出口的提示箭头
		if (this.seal == null) {
			this.seal = loadImage("/right.png");
		}
		// Marker layout is chosen per map id. Ids above 11 draw nothing.
		switch (setings[2].id) {
			case 0:
				// Positions are tile coordinates times tile size plus the map offset, so markers
				// scroll with the map. tiems / 2 % 3 adds a 0 to 2 px bob that changes every
				// second tick.
				g.drawImage(this.seal, 23 * this.mpic_width + mapOffsetX + tiems / 2 % 3, 11 * this.mpic_high + mapOffsetY - 8, 0);
				return;
			case 1:
				this.drawSeal(g, this.seal, 1 * this.mpic_width + mapOffsetX + tiems / 2 % 3, 26 * this.mpic_high + mapOffsetY - 8, 0);
				g.drawImage(this.upArrow, 14 * this.mpic_width + mapOffsetX + 8, 2 * this.mpic_high + mapOffsetY + tiems / 2 % 3 + 3, 0);
				g.drawImage(this.downArrow, 17 * this.mpic_width + mapOffsetX + 8, 36 * this.mpic_high + mapOffsetY + tiems / 2 % 3, 0);
				g.drawImage(this.seal, 35 * this.mpic_width + mapOffsetX + tiems / 2 % 3, 21 * this.mpic_high + mapOffsetY - 8, 0);
				return;
			case 2:
				g.drawImage(this.downArrow, 4 * this.mpic_width + mapOffsetX + 8, 27 * this.mpic_high + mapOffsetY + tiems / 2 % 3, 0);
				g.drawImage(this.seal, 27 * this.mpic_width + mapOffsetX + tiems / 2 % 3, 11 * this.mpic_high + mapOffsetY - 8, 0);
				return;
			case 3:
				this.drawSeal(g, this.seal, 2 * this.mpic_width + mapOffsetX + tiems / 2 % 3, 3 * this.mpic_high + mapOffsetY, 0);
				g.drawImage(this.seal, 30 * this.mpic_width + mapOffsetX + tiems / 2 % 3, 30 * this.mpic_high + mapOffsetY - 8, 0);
				return;
			case 4:
				this.drawSeal(g, this.seal, 3 * this.mpic_width + mapOffsetX + tiems / 2 % 3 - 5, 3 * this.mpic_high + mapOffsetY - 12, 0);
				return;
			case 5:
				this.drawSeal(g, this.seal, 2 * this.mpic_width + mapOffsetX + tiems / 2 % 3, 13 * this.mpic_high + mapOffsetY - 13, 0);
				g.drawImage(this.downArrow, 21 * this.mpic_width + mapOffsetX + 8, 30 * this.mpic_high + mapOffsetY + tiems / 2 % 3, 0);
				return;
			case 6:
				this.drawSeal(g, this.seal, 2 * this.mpic_width + mapOffsetX + tiems / 2 % 3, 17 * this.mpic_high + mapOffsetY - 8, 0);
				g.drawImage(this.upArrow, 19 * this.mpic_width + mapOffsetX + 8, 12 * this.mpic_high + mapOffsetY + tiems / 2 % 3 + 3, 0);
				g.drawImage(this.markerImage, 19 * this.mpic_width + mapOffsetX + 8, 8 * this.mpic_high + mapOffsetY, 0);
				return;
			case 7:
				g.drawImage(this.upArrow, 18 * this.mpic_width + mapOffsetX + 8, 2 * this.mpic_high + mapOffsetY + tiems / 2 % 3, 0);
				g.drawImage(this.seal, 30 * this.mpic_width + mapOffsetX + tiems / 2 % 3, 9 * this.mpic_high + mapOffsetY - 2, 0);
				return;
			case 8:
				this.drawSeal(g, this.seal, 2 * this.mpic_width + mapOffsetX + tiems / 2 % 3, 12 * this.mpic_high + mapOffsetY - 8, 0);
				g.drawImage(this.seal, 23 * this.mpic_width + mapOffsetX + tiems / 2 % 3, 12 * this.mpic_high + mapOffsetY, 0);
				return;
			case 9:
				this.drawSeal(g, this.seal, 2 * this.mpic_width + mapOffsetX + tiems / 2 % 3, 15 * this.mpic_high + mapOffsetY - 8, 0);
				g.drawImage(this.seal, 30 * this.mpic_width + mapOffsetX + tiems / 2 % 3, 15 * this.mpic_high + mapOffsetY, 0);
				return;
			case 10:
				this.drawSeal(g, this.seal, 2 * this.mpic_width + mapOffsetX + tiems / 2 % 3, 30 * this.mpic_high + mapOffsetY, 0);
				g.drawImage(this.downArrow, 24 * this.mpic_width + mapOffsetX + 8, 30 * this.mpic_high + mapOffsetY + tiems / 2 % 3, 0);
				return;
			case 11:
				this.drawSeal(g, this.seal, 2 * this.mpic_width + mapOffsetX + tiems / 2 % 3, 30 * this.mpic_high + mapOffsetY, 0);
				return;
			default:
				return;
		}
	}

	private void drawHud(Graphics g) { // 绘制物品栏和状态条
		int itemxo = screenw - 22;
		g.setClip(0, 0, screenw, screenh);
		g.drawImage(this.t_hp_b, 0, -3 + screenh, 0);
		g.drawImage(this.t_hp_b, -5 + screenw, -3 + screenh, 0);
		/* 以下是显示右边的物品栏(加入动画) */
		int n; 
		// x_off_y runs from 0 to 22. Below 22 the right-hand column is drawn, shifted right by the
		// offset. Above 0 the copy entering from the left is drawn. Mid-slide both are drawn.
		if (this.x_off_y < 22) { // 滑入效果
			int itemxo2 = itemxo + this.x_off_y;
			for (n = 0; n < this.itemimg.length; ++n) {
				g.drawImage(this.itemkuang, itemxo2, 40 + (this.itemkuang.getWidth() + 5) * n, 0); // 框框
				g.drawImage(this.itemimg[n], itemxo2 + 3, 43 + (this.itemkuang.getWidth() + 5) * n, 0); // 物品图片
				// Only the first five slots show a count, looked up through itemnum, and have a
				// cooldown.
				if (n < 5) {
					this.drawHUDFont(g, "" + this.nums[this.itemnum[n]], tf, itemxo2,
							40 + (this.itemkuang.getWidth() + 5) * n);// 物品数量
					// Clip is restored after each count so later images are not cut off.
					g.setClip(0, 0, screenw, screenh);
					if (this.flag[n]) {
						continue;
					}
					// Slot n counts down once every n + 1 ticks. Starting from 16, slot 2 is ready
					// again after 48 ticks, then flag is set and the timer is refilled.
					if (tiems % (n + 1) == 0) {
						final int[] array = this.lengxtime;
						final int index = n;
						--array[index];
					}
					if (this.lengxtime[n] <= 0) {
						this.flag[n] = true;
						this.lengxtime[n] = 16;
					}
				}
			}
		}
		if (this.x_off_y > 0) {
			int slideX = -22 + this.x_off_y;
			for (n = 0; n < this.itemimg.length; ++n) {
				g.drawImage(this.itemkuang, slideX, 40 + (this.itemkuang.getWidth() + 5) * n, 0);
				g.drawImage(this.itemimg[n], slideX + 3, 43 + (this.itemkuang.getWidth() + 5) * n, 0);
				if (n < 5) {
					this.drawHUDFont(g, "" + this.nums[this.itemnum[n]], tf, slideX,
							40 + (this.itemkuang.getWidth() + 5) * n);
					g.setClip(0, 0, screenw, screenh);
					if (!this.flag[n]) {
						if (tiems % (n + 1) == 0) {
							final int[] lengxtime2 = this.lengxtime;
							final int index = n;
							--lengxtime2[index];
						}
						if (this.lengxtime[n] <= 0) {
							this.flag[n] = true;
							this.lengxtime[n] = 16;
						}
					}
				}
			}
		}
		/* 以下显示上半部分(加入动画) */
		if (this.hudOffsetY > -37) {
			g.drawImage(this.mb_pic, 5, 5 + this.hudOffsetY, 0); // 玩家头像框
			g.drawImage(this.ic_bg, 37, 10 + this.hudOffsetY, 0);
			g.drawImage(this.ic_bg, 37, 18 + this.hudOffsetY, 0);
			g.drawImage(this.ic_bg, 37, 26 + this.hudOffsetY, 0);
			if (player.crit == 1) {
				g.drawImage(this.itemimg[2], 90, 18 + this.hudOffsetY, 0); // 暴击图标
			}
			if (player.dodge == 1) {
				g.drawImage(this.itemimg[3], 106, 18 + this.hudOffsetY, 0); // 闪避图标
			}
			// Bar length is a clip width out of 42 px. hp 30 of maxHp 120 shows 10 px.
			g.setClip(42, 13 + this.hudOffsetY, player.hp * 42 / player.maxHp, 5);
			g.drawImage(this.hp_t, 42, 13 + this.hudOffsetY, 0); // 血条
			g.setClip(42, 21 + this.hudOffsetY, player.mp * 42 / player.maxMp, 5);
			g.drawImage(this.mp_t, 42, 21 + this.hudOffsetY, 0); // 蓝条
			// The exp bar shows progress inside the current level only, from expForLevel(level -
			// 1) up to expForLevel(level).
			g.setClip(42, 29 + this.hudOffsetY, (player.exp - expForLevel(player.level - 1)) * 42
					/ (expForLevel(player.level) - expForLevel(player.level - 1)), 5);
			g.drawImage(this.exp_t, 42, 29 + this.hudOffsetY, 0); // 经验条
			g.setClip(0, 0, screenw, screenh);
		}
		// hudOffsetY slides from 0 down to -37. While it is negative, a second copy is drawn one
		// screen height lower.
		if (this.hudOffsetY < 0) {
			g.drawImage(this.mb_pic, 5, screenh + 5 + this.hudOffsetY, 0);
			g.drawImage(this.ic_bg, 37, screenh + 10 + this.hudOffsetY, 0);
			g.drawImage(this.ic_bg, 37, screenh + 18 + this.hudOffsetY, 0);
			g.drawImage(this.ic_bg, 37, screenh + 26 + this.hudOffsetY, 0);
			if (player.crit == 1) {
				g.drawImage(this.itemimg[2], 90, screenh + 18 + this.hudOffsetY, 0);
			}
			if (player.dodge == 1) {
				g.drawImage(this.itemimg[3], 106, screenh + 18 + this.hudOffsetY, 0);
			}
			g.setClip(42, screenh + 13 + this.hudOffsetY, player.hp * 42 / player.maxHp, 5);
			g.drawImage(this.hp_t, 42, screenh + 13 + this.hudOffsetY, 0);
			g.setClip(42, screenh + 21 + this.hudOffsetY, player.mp * 42 / player.maxMp, 5);
			g.drawImage(this.mp_t, 42, screenh + 21 + this.hudOffsetY, 0);
			g.setClip(42, screenh + 29 + this.hudOffsetY, (player.exp - expForLevel(player.level - 1)) * 42
					/ (expForLevel(player.level) - expForLevel(player.level - 1)), 5);
			g.drawImage(this.exp_t, 42, screenh + 29 + this.hudOffsetY, 0);
		}
	}

	private void loadLevel2(int n) { // 切换到出口对应的地图
		gameState = 42;
		// A fresh array each call, so /load0.png is always reloaded.
		load_imgs = new Image[1];
		for (int i = 0; i < load_imgs.length; ++i) {
			if (load_imgs[i] == null) {
				load_imgs[i] = loadImage("/load" + i + ".png");
			}
		}
		this.frameCounter = 0;
		loadMap(cache, "/" + this.labels[n]);
		// Keeps exits disabled until dialog_running returns to 5.
		dialog_running = 3;
	}

	private void onTileEntered(int i) { // 主角移动, 走到地图边缘的出口时切换地图
		player.setDirection(i);
		// Tile index of the hero's centre, row * world_w + col. With 16 px tiles, world_w 30 and
		// centre (40, 50), that is 3 * 30 + 2 = 92.
		int tcy1 = (player.y + player.offsetY + player.height / 2) / this.mpic_high * this.world_w
				+ (player.x + player.offsetX + player.width / 2) / this.mpic_width;
		int n = tcy1;
		GameCanvas eventPointIndex = this;
		int k = 0;
		int foundIndex;
		while (true) {
			if (k >= eventPointIndex.labelOffsets.length) {
				foundIndex = -1;
				break;
			}
			if (n == eventPointIndex.labelOffsets[k] && eventPointIndex.labels[k] != null) {
				foundIndex = k;
				break;
			}
			++k;
		}
		int exitIndex = foundIndex;
		// damageDealt holds the tile from the previous call, so an exit fires or shows its message
		// once per arrival, not on every step taken while standing on it. Exits also need
		// dialog_running at 5, and loadLevel2 sets it to 3.
		if (foundIndex != -1 && this.damageDealt != tcy1 && dialog_running == 5) {
			// The exit is taken only while moving toward the nearby edge, for example moving up
			// within 7 rows of the top.
			if (player.direction == 1 && player.y / this.mpic_high < 7
					|| player.direction == 2 && player.y / this.mpic_high > this.world_h - 4
					|| player.direction == 3 && player.x / this.mpic_width < 4
					|| player.direction == 4 && player.x / this.mpic_width > this.world_w - 4) {
				// Maps 1, 6 and 10 have sealed exits that open only once stages.stage passes a
				// threshold. Every other exit loads at once.
				if (setings[2].id != 1 && setings[2].id != 6 && setings[2].id != 10) {
					this.loadLevel2(exitIndex);
					return;
				}
				if (setings[2].id == 1) {
					if (exitIndex != 7 && exitIndex != 6) {
						if (exitIndex != 2 && exitIndex != 3) {
							this.loadLevel2(exitIndex);
							return;
						}
						if (stages.stage > 5) {
							this.loadLevel2(exitIndex);
							return;
						}
						setMessage("未解除封印，暂不能进入");
					} else {
						if (stages.stage > 7) {
							this.loadLevel2(exitIndex);
							return;
						}
						setMessage("未解除封印，暂不能进入");
					}
				} else if (setings[2].id == 6) {
					if (exitIndex != 0 && exitIndex != 1) {
						this.loadLevel2(exitIndex);
						return;
					}
					if (stages.stage > 7) {
						this.loadLevel2(exitIndex);
						return;
					}
					setMessage("未解除封印，暂不能进入");
				} else if (setings[2].id == 10) {
					if (exitIndex != 2 && exitIndex != 3) {
						this.loadLevel2(exitIndex);
						return;
					}
					if (stages.stage > 10) {
						this.loadLevel2(exitIndex);
						return;
					}
					setMessage("扑灭毁灭火才能进入");
				}
			}
		}
		this.damageDealt = tcy1;
		// Puts back the direction read before the move, so the facing chosen at the top stays set
		// after move and scroll.
		byte dir = player.direction;
		player.move(player.direction);
		// The view scrolls only when moveTest accepts the new position.
		if (this.moveTest(player)) {
			this.scroll(player.direction);
		}
		player.setDirection(dir);
	}

	public static void stepHero(Sprite tgs) { // 主角受到角色攻击
		// While undeadDelay is positive the hero takes no damage.
		if (undeadDelay > 0) {
			return;
		}
		int l = tgs.attack - player.defense;
		if (l <= 0) {
			// Attacks that do not beat defense still deal 0 to 3 chip damage from the tick
			// counter. Math.abs keeps the result non-negative if tiems goes negative.
			l = Math.abs(tiems % 4);
		}
		player.hp -= l;
		player.lastDamage = l;
		player.hurtTimer = 20;
		int roleAction = 0;
		if (player.hp > 0) {
			// Hurt pose by direction: up uses 7, down uses 6, left and right use 8 with facing
			// mirrored. Any other direction leaves the action at 0.
			switch (player.direction) {
				case 1: {
					roleAction = 7;
					break;
				}
				case 2: {
					roleAction = 6;
					break;
				}
				case 3: {
					roleAction = 8;
					player.facing = 1;
					break;
				}
				case 4: {
					roleAction = 8;
					player.facing = -1;
					break;
				}
			}
			// The action is set only when it changes, so a running hurt animation is not
			// restarted.
			if (player.action != roleAction) {
				player.activeAnim = true;
				player.setAction(roleAction);
			}
			player.activeAnim = true;
		} else {
			switch (player.direction) {
				case 1: {
					roleAction = 7;
					break;
				}
				case 2: {
					roleAction = 6;
					break;
				}
				case 3: {
					roleAction = 8;
					player.facing = 1;
					break;
				}
				case 4: {
					roleAction = 8;
					player.facing = -1;
					break;
				}
			}
			if (player.action != roleAction) {
				player.activeAnim = true;
				player.setAction(roleAction);
			}
			// On death hp is clamped to 0, mp is halved and gameState 13 takes over.
			tiems = 0;
			player.hp = 0;
			player.mp /= 2;
			gameState = 13;
		}
	}
}
