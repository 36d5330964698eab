/*
 * Runs a shooter's game loop as static fields driven by a numeric state. update first applies any
 * pendingState, then advances ship selection, the intro slide, timed message screens or live play,
 * and render draws whatever that state shows. During play, updateGameplay moves the controlled
 * ship, collides bullets with players and with each other, collects power-ups, fires, and calls
 * spawnEnemies, which advances waves and levels from levelConfig through loadLevel. Players,
 * bullets and drops sit in arrays that are replaced by a copy on every add or remove. saveProgress
 * and loadProgress write and read one record whose field order must match.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Holds no instances; every caller reaches the shared static state directly.
 */
public final class GameCore {
  /**
   * Starts at 7, the ship carousel drawn by render, so a fresh launch opens on ship selection.
   */
  public static int state = 7;
  public static int previousState = -1;
  /**
   * Requested transitions wait here until the start of the next update, and -1 means none, so the
   * last request made in a frame wins.
   */
  public static int pendingState = -1;
  /**
   * Set while deciding input and consumed after movement and collisions, so new bullets are first
   * tested for hits on the following frame.
   */
  private static boolean pendingShot = false;

  /**
   * startGame appends the controlled ship first and enemies are appended after it, so activeIndex
   * 0 keeps pointing at the ship when enemies are removed.
   */
  public static Player[] players;              // all living players & enemies
  public static int activeIndex = 0;       // index of the controlled player
  /**
   * Computed once when the class loads, from the screen height at that moment.
   */
  public static int bottomY = GameCanvas.screenHeight - 20;
  private static int bonusType = 0;            // index of weapon
  private static int chainType = 1;        // number of chained bullets
  /**
   * bonusTimer and chainTimer count remaining shots, not time; fireShots decrements them and
   * restores the default weapon or chain when they reach zero.
   */
  private static int bonusTimer = 1;
  private static int chainTimer = 1;
  private static int missileCount = 0;
  /**
   * Zero means no effect is active; updateGameplay clears it once the time has passed, and
   * resuming from pause pushes it forward by the paused time.
   */
  private static long effectEndTime = 0L; // time for special effects to expire
  public static int lives = 3;

  public static Bullet[] bullets;              // bullets on screen
  private static Drop[] powerUps;              // power-up items on screen
  private static Drop[] drops;          // short-lived effects on screen

  public static int difficulty = 1;
  public static boolean autoFire = true;
  public static boolean finished = false;
  public static int level = 0;
  /**
   * Waves spawned so far in the current level; once it passes maxWaves the next level loads.
   */
  private static int spawnCounter;
  private static int maxWaves = 1;
  private static int[] waveSizes;        // min and max enemies per wave
  private static int[] waveTypes;

  private static int score = 0;
  public static long startTime = 0L;
  private static long nextPowerUpTime = 0L;

  private static int slideFrames = 10;
  public static boolean timedMode = false;
  public static long lastTickTime = 0L;
  private static int shipIndex = 0;          // selected player ship

  /**
   * Ten rows of six ints: rows 0 to 2 are picked by shipIndex, rows 3 to 9 by spawnEnemies.
   */
  private static final int[] enemyTable = {
    SpriteSheet.withBit15(0), -1, 0, 8, 80, 0,
    SpriteSheet.withBit15(1), -1, 0, 6, 100, 0,
    SpriteSheet.withBit15(2), -1, 0, 4, 120, 0,
    SpriteSheet.withBit16(0), -1, 4, 7, 10, 2,
    SpriteSheet.withBit16(1), -1, 5, 5, 15, 2,
    SpriteSheet.withBit16(2), -1, 6, 3, 30, 1,
    SpriteSheet.withBit16(3), -1, 7, 5, 45, 1,
    SpriteSheet.withBit16(4), -1, 8, 3, 50, 0,
    SpriteSheet.withBit16(10), -1, 103, 5, 300, 0,
    SpriteSheet.withBit16(15), -1, 152, 5, 600, 0
  };

  /**
   * Rows of seven ints: column 0 is the frame, column 2 the damage given to Bullet, column 3 a
   * speed scaled by screen height, column 6 the drop shown when the bullet expires. Rows 0 to 2
   * are picked by bonusType and row 3 is the missile, whose damage of 90 lets it pass through
   * targets.
   */
  public static final int[] bulletTable = {
    SpriteSheet.withBit16(26), -1, 10, 9, 2, 1000, SpriteSheet.withBit16(6),
    SpriteSheet.withBit16(27), -1, 20, 7, 2, 1000, SpriteSheet.withBit16(8),
    SpriteSheet.withBit16(28), -1, 30, 6, 2, 1000, SpriteSheet.withBit16(5),
    SpriteSheet.withBit15(40), -1,  90, 12, 2, 1000, -1,
    SpriteSheet.withBit16(20), -1, 10, 8, 1, 1300, SpriteSheet.withBit16(7),
    SpriteSheet.withBit16(21), -1, 15, 7, 0, 1300, SpriteSheet.withBit16(6),
    SpriteSheet.withBit16(22), -1, 25, 5, 1, 2500, SpriteSheet.withBit16(5),
    SpriteSheet.withBit16(23), -1, 40, 4, 0, 2500, SpriteSheet.withBit16(7),
    SpriteSheet.withBit16(24), -1, 30, 6, 0, 3000, SpriteSheet.withBit16(5),
    SpriteSheet.withBit16(25), -1, 30, 6, 0, 3000, SpriteSheet.withBit16(5)
  };

  /**
   * Triples per level of {wave count, enemy type bits, packed min and max wave size}; 66 ints give
   * levels 0 to 21, so loadLevel(22) fails.
   */
  private static int[] levelConfig = {
    5, 1, 770, 7, 1, 1026, 10, 3, 1026, 10, 3, 1282, 10, 3, 1283, 
    10, 1, 1540, 10, 19, 1026, 10, 3, 1539, 10, 20, 1283, 5, 7, 1283,
    1, 32, 257, 10, 22, 1025, 10, 10, 1283, 10, 22, 1282, 10, 12,
    1026, 5, 24, 1539, 10, 15, 1538, 10, 31, 1539, 10, 30, 1539, 10,
    11, 1539, 10, 31, 1540, 1, 64, 257
  };

  /**
   * Paints the scrolling background first and the drops last, so short-lived effects stay on top
   * of every screen.
   */
  public static void render(Graphics g, int[] clip) {
    TileScroller.paint(g, clip);
    if (state == 7) {
      GameCanvas.drawTopCentered(g, 11, 1);
      GameCanvas.drawBottomRight(g, 20, 1);
      // A counter of 0 is the idle carousel: one ship in the centre with arrow frames at both
      // edges.
      if (GameCanvas.counter == 0) {
        SpriteSheet.drawGroup(g, shipIndex, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, false, GameCanvas.screenBounds);
        TextLayout.drawString(g, 36 + shipIndex, GameCanvas.screenWidth / 2, TextLayout.getLineHeight(1) + 2, 1, clip, 0);
        SpriteSheet.drawFrame(g, 44, 5, GameCanvas.screenHeight / 2, Graphics.LEFT | Graphics.VCENTER, clip);
        SpriteSheet.drawFrame(g, 45, GameCanvas.screenWidth - 5, GameCanvas.screenHeight / 2, Graphics.RIGHT | Graphics.VCENTER, clip);
      } else {
        int centerX = GameCanvas.screenWidth / 2;
        // counter counts the frames of the slide animation. The outgoing ship slides off while the
        // new one enters from the opposite edge, one canvas width apart.
        int previousX = centerX + GameCanvas.counter * GameCanvas.screenWidth / slideFrames;
        int previousShip;
        int shipX;
        // A negative counter comes from pendingAction 2, which already decremented shipIndex, so
        // the outgoing ship is the next index, wrapping 2 to 0. With screenWidth 240, slideFrames
        // 10 and counter 3, the outgoing ship sits at 120+72=192 and the new one at
        // 120-240+72=-48.
        if (GameCanvas.counter < 0) {
          previousShip = shipIndex < 2 ? shipIndex + 1 : 0;
          shipX = centerX + GameCanvas.screenWidth + GameCanvas.counter * GameCanvas.screenWidth / slideFrames;
        } else {
          previousShip = shipIndex > 0 ? shipIndex - 1 : 2;
          shipX = centerX - GameCanvas.screenWidth + GameCanvas.counter * GameCanvas.screenWidth / slideFrames;
        }

        SpriteSheet.drawGroup(g, previousShip, previousX, GameCanvas.screenHeight / 2, false, GameCanvas.screenBounds);
        SpriteSheet.drawGroup(g, shipIndex, shipX, GameCanvas.screenHeight / 2, false, GameCanvas.screenBounds);
      }
    } else if (state == 8 || state == 0) {
      int centerY = GameCanvas.screenHeight / 2;
      // counter runs from 0 to 20 in state 8, moving the ship from mid-screen down to bottomY.
      int shipY = centerY + (bottomY - centerY) * GameCanvas.counter / 20;
      SpriteSheet.drawGroup(g, shipIndex, GameCanvas.screenWidth / 2, shipY, false, GameCanvas.screenBounds);
      // State 0 reuses the counter left by state 8, which stops at 20, so the ship stays at
      // bottomY under the text.
      if (state == 0) {
        TextLayout.drawString(g, 26, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 5, clip, 0);
      }
    } else if (state == 1 || state == 2 || state == 6 || state == 9 || state == 3 || state == 5) {
      renderSprites(g, clip, false);
      if (state == 1) {
        renderHud(g, clip);
      }

      if (state == 2 || state == 9) {
        TextLayout.drawString(g, state == 2 ? 30 : 27, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 5, clip, 0);
      } else if (state == 6) {
        TextLayout.drawString(g, 21, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 5, clip, 0);
        GameCanvas.drawBottomCentered(g, 6, 1);
        GameCanvas.drawBottomRight(g, 17, 1);
      } else if (state == 3 || state == 5) {
        TextLayout.drawString(g, state == 3 ? 29 : 31, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 5, clip, 0);
        GameCanvas.drawBottomRight(g, 6, 1);
      } else {
        GameCanvas.drawBottomRight(g, 21, 1);
      }
    }

    if (drops != null) {
      for (int i = 0; i < drops.length; ++i) {
        drops[i].draw(g, clip, false);
      }
    }
  }

  /**
   * The shadow flag is passed to every sprite; the effect marker over the ship is drawn only in
   * the non-shadow pass.
   */
  private static void renderSprites(Graphics g, int[] clip, boolean shadow) {
    if (players != null) {
      for (int i = 0; i < players.length; ++i) {
        players[i].draw(g, clip, shadow);
        if (!shadow && players[i].controlled && effectEndTime > 0L) {
          SpriteSheet.drawAnimated(g, 29, players[i].x, players[i].y, 0, false, clip);
        }
      }
    }

    if (bullets != null) {
      for (int i = 0; i < bullets.length; ++i) {
        bullets[i].draw(g, clip, shadow);
      }
    }

    if (powerUps != null) {
      for (int i = 0; i < powerUps.length; ++i) {
        powerUps[i].draw(g, clip, shadow);
      }
    }
  }

  private static void renderHud(Graphics g, int[] clip) {
    int heartWidth = SpriteSheet.getWidth(8);

    // One heart per remaining life, laid out from the top-left; lives of 0 or below draw none.
    for (int i = 0; i < lives; ++i) {
      SpriteSheet.drawFrame(g, 8, heartWidth * i, 0, Graphics.TOP | Graphics.LEFT, clip);
    }

    TextLayout.drawEncoded(g, TextLayout.encode("" + score), GameCanvas.screenWidth / 2, 0, 1, clip, 0);
    long now = System.currentTimeMillis();
    long elapsed = now - startTime;
    // Unless verified, once a minute of play has passed each HUD frame has a small random chance
    // of closing the application, with finished cleared first.
    if (!GameCanvas.verified && elapsed > 60000L && GameUtils.randomUpTo(60000) == 1000) {
      finished = false;
      GameMidlet.instance.destroyApp(true);
    }

    // Elapsed time formats as h:mm:ss; for example 3725000 ms gives 1:02:05.
    int seconds = (int)(elapsed / 1000L) % 60;
    int minutes = (int)(elapsed / 60000L) % 60;
    int hours = (int)(elapsed / 3600000L);
    TextLayout.drawEncoded(g, TextLayout.encode(hours + ":" + (minutes < 10 ? "0" : "") + minutes + ":" + (seconds < 10 ? "0" : "") + seconds), GameCanvas.screenWidth, 0, 2, clip, 0);
    // Each active power-up shows an icon and its remaining count at a fixed row: weapon at 30,
    // chain at 45, missiles at 60, effect seconds at 75.
    if (bonusType != 0) {
      SpriteSheet.drawFrame(g, 4 + bonusType, 5, 30, Graphics.LEFT | Graphics.VCENTER, clip);
      TextLayout.drawEncoded(g, TextLayout.encode("" + bonusTimer), 30, 30, 4, clip, 0);
    }

    if (chainType > 1) {
      // Chain types 2 to 5 map to frames 0 to 3.
      SpriteSheet.drawFrame(g, chainType - 2, 5, 45, Graphics.LEFT | Graphics.VCENTER, clip);
      TextLayout.drawEncoded(g, TextLayout.encode("" + chainTimer), 30, 45, 4, clip, 0);
    }

    if (missileCount > 0) {
      SpriteSheet.drawFrame(g, 4, 5, 60, Graphics.LEFT | Graphics.VCENTER, clip);
      TextLayout.drawEncoded(g, TextLayout.encode("" + missileCount), 30, 60, 4, clip, 0);
    }

    if (effectEndTime > 0L) {
      SpriteSheet.drawFrame(g, 7, 5, 75, Graphics.LEFT | Graphics.VCENTER, clip);
      TextLayout.drawEncoded(g, TextLayout.encode("" + (effectEndTime - System.currentTimeMillis()) / 1000L), 30, 75, 4, clip, 0);
    }
  }

  public static void update() {
    if (pendingState != -1) {
      // A request for the current state leaves previousState alone, so the pause resume target is
      // not overwritten.
      if (state != pendingState) {
        previousState = state;
        state = pendingState;
      }

      pendingState = -1;
      // Both timestamps restart on every applied request, so the 1.5 s message screens time
      // themselves from here.
      GameCanvas.lastLoadTime = System.currentTimeMillis();
      lastTickTime = System.currentTimeMillis();
      // Set only while zero; onSelect clears it before a new game so the clock restarts.
      if (startTime == 0L) {
        startTime = lastTickTime;
      }
    }

    if (state == 7) {
      // Left and right step the ship with wrap-around and start the slide at -1 or 1; the action
      // is consumed below whatever it was.
      if (GameCanvas.pendingAction == 2) {
        shipIndex = shipIndex == 0 ? 2 : shipIndex - 1;
        GameCanvas.counter = -1;
      } else if (GameCanvas.pendingAction == 5) {
        shipIndex = shipIndex == 2 ? 0 : shipIndex + 1;
        GameCanvas.counter = 1;
      } else if (GameCanvas.counter != 0) {
        // The carousel keeps animating until |counter| exceeds slideFrames, then snaps back to the idle
        // view.
        GameCanvas.counter += GameCanvas.counter < 0 ? -1 : 1;
        if (GameUtils.abs(GameCanvas.counter) > slideFrames) {
          GameCanvas.counter = 0;
        }
      }

      GameCanvas.pendingAction = 0;
    } else if (state == 8) {
      // The intro slide lasts 20 updates, then the level text screen follows.
      if (GameCanvas.counter < 20) {
        ++GameCanvas.counter;
      } else {
        pendingState = 0;
      }
    } else if (state == 0 || state == 9 || state == 2) {
      // States 0, 9 and 2 each show a message for 1.5 s; the default next state is 9, the respawn
      // screen.
      if (System.currentTimeMillis() - GameCanvas.lastLoadTime > 1500L) {
        pendingState = 9;
        if (state == 0) {
          // State 0 runs startGame, so each new level rebuilds all arrays and places a fresh ship.
          startGame();
        } else if (state == 9) {
          players[activeIndex].reset();
          // A respawn grants 2.9 s of the effect window before play resumes.
          effectEndTime = System.currentTimeMillis() + 2900L;
          pendingState = 1;
        } else if (state == 2 && lives < 0) {
          pendingState = 3;
        }
      }
    } else if (state == 1) {
      // When only the ship is left, the background scrolls four times faster until the next wave
      // arrives.
      if (players.length <= 1) {
        TileScroller.scrollStep = 4;
      } else {
        TileScroller.scrollStep = 1;
      }

      TileScroller.advance();
      TileScroller.scroll();
      updateGameplay();
    }

    // Drops update in every state; removing with i-- revisits the index so the element shifted
    // into it is not skipped.
    if (drops != null) {
      for (int i = 0; i < drops.length; ++i) {
        drops[i].update(GameCanvas.screenBounds);
        if (drops[i].expired) {
          drops = removeDrop(drops, i--);
        }
      }
    }
  }

  /**
   * Order each frame: apply timed mode, decide firing, move, handle deaths, move and collide
   * bullets, collect power-ups, fire, spawn, expire the effect.
   */
  private static void updateGameplay() {
    // Timed mode keeps a 30 s effect running and restores a five-bullet chain for 10 shots
    // whenever the chain drops back to single.
    if (timedMode) {
      if (effectEndTime == 0L) {
        effectEndTime = System.currentTimeMillis() + 30000L;
      }

      if (chainType == 1) {
        chainType = 5;
        chainTimer = 10;
      }
    }

    Player player = players[activeIndex];
    // With autoFire on, the ship fires automatically whenever enemies exist and fewer than 25
    // bullets are on screen.
    if ((GameCanvas.pendingAction == 8 || autoFire && players.length > 1 && bullets.length < 25) && player.canFire()) {
      pendingShot = true;
    }

    // Only one action is read per frame, so moving and pressing fire cannot both register together
    // except through autoFire.
    switch(GameCanvas.pendingAction) {
      case 1:
        player.moveUp();
        break;
      case 2:
        player.moveLeft();
        // Any other key falls through to idle, including 8, which fires through pendingShot.
        break;
      case 5:
        player.moveRight();
        break;
      case 6:
        player.moveDown();
        break;
      default:
        player.idle();
    }

    int i;
    if (players != null) {
      for (i = 0; i < players.length; ++i) {
        // Every player, the ship included, is given the ship's current position.
        players[i].alignTo(player.x, player.y);
        if (players[i].type == 3) {
          if (players[i].controlled) {
            // The controlled player at type 3 is the ship dying, which costs a life; other
            // dead entities are removed.
            --lives;
            pendingState = 2;
          } else {
            players = removePlayer(players, i--);
          }
        }
      }
    }

    if (bullets != null) {
      for (i = 0; i < bullets.length; ++i) {
        Bullet bullet = bullets[i];
        bullet.update(GameCanvas.screenBounds);
        if (!bullet.expired) {
          // find the first player on the opposing side that this bullet hits
          int j;
          // The loop stops at the first player on the opposing side whose bounds overlap the
          // bullet: side 1 bullets skip enemies, side 0 bullets skip the controlled ship. If
          // none is hit, j ends at players.length.
          for (j = 0; j < players.length && ((!players[j].controlled || bullet.side != 1) && (players[j].controlled || bullet.side != 0) || !players[j].collidesWith(bullet.getScreenBounds())); ++j) {
          }

          if (j < players.length) {
            if (!players[j].controlled) {
              // Points are added on every hit on an enemy, not only on a kill.
              score += players[j].points;
            }

            // Bullets with damage 50 or more, such as the missile, stay alive after a hit and can
            // strike again.
            if (bullet.damage < 50) {
              bullet.expired = true;
            }

            // While effectEndTime is set, the controlled ship takes no damage, so this acts as
            // temporary invulnerability.
            if (!players[j].controlled || effectEndTime == 0L) {
              // adjustHealth receives the negated damage, so a 20-damage bullet passes -20.
              players[j].adjustHealth(-bullet.damage);
            }
          }

          // A live bullet is checked against bullets of the other side; same-side pairs, itself
          // included, never match. The break limits each bullet to one clash per frame, worth 5
          // points.
          if (!bullet.expired && bullets.length > 1) {
            for (j = 0; j < bullets.length; ++j) {
              Bullet target = bullets[j];
              if (bullet.side != target.side && GameUtils.rectsIntersect(bullet.getScreenBounds(), target.getScreenBounds())) {
                if (bullet.damage < 50) {
                  bullet.expired = true;
                }

                if (target.damage < 50) {
                  target.expired = true;
                }

                score += 5;
                break;
              }
            }
          }
        } else {
          // Bullets that expired inside update are removed here without a drop effect.
          bullets = removeBullet(bullets, i--);
        }
      }

      try {
        // A backward pass removes bullets expired by hits, so removal never shifts an unvisited
        // index; each spawns its drop at its last position, and any exception only ends the pass.
        for (i = bullets.length - 1; i >= 0; --i) {
          if (bullets[i].expired) {
            spawnDrop(bullets[i].dropType, bullets[i].x, bullets[i].y);
            bullets = removeBullet(bullets, i);
          }
        }
      } catch (Exception ignored) {
      }
    }

    if (powerUps != null) {
      for (i = 0; i < powerUps.length; ++i) {
        powerUps[i].update(GameCanvas.screenBounds);
        if (player.collidesWith(powerUps[i].getScreenBounds())) {
          score += 10;
          // The drop's imageId minus 41 is the power-up type passed to applyPowerUp.
          int powerUp = applyPowerUp(powerUps[i].imageId - 41);
          if (powerUp > 0) {
            // A positive return is health; when the ship's shots equals its points and fewer than
            // 3 lives remain, it grants a life instead.
            if (player.shots == player.points && lives < 3) {
              ++lives;
            } else {
              player.adjustHealth(powerUp);
            }
          }

          powerUps = removeDrop(powerUps, i--);
        }
      }
    }

    if (pendingShot) {
      pendingShot = false;
      fireShots(player);
    }

    spawnEnemies();
    // A rare roll adds a decorative drop that starts half its height above the top edge.
    if (GameUtils.randomUpTo(300) <= 0) {
      i = 10 + GameUtils.randomUpTo(3);
      drops = appendDrop(drops, new Drop(10 + GameUtils.randomUpTo(GameCanvas.screenWidth - 20), -SpriteSheet.getHeight(i) / 2, i, -1, -1, 90, 0));
    }

    // Clears the effect once its end time has passed; a zero value stays zero.
    if (System.currentTimeMillis() - effectEndTime > 0L) {
      effectEndTime = 0L;
    }
  }

  private static void spawnEnemies() {
    int waveSize;
    int spawned;
    // The next power-up is scheduled 1000 ms plus randomUpTo(19000) ms later and falls at twice
    // the scroll step plus a random amount.
    if (System.currentTimeMillis() - nextPowerUpTime > 0L) {
      nextPowerUpTime = System.currentTimeMillis() + 1000L + GameUtils.randomUpTo(19000);
      powerUps = appendDrop(powerUps, new Drop(10 + GameUtils.randomUpTo(GameCanvas.screenWidth - 20), 0, SpriteSheet.withBit15(41 + GameUtils.randomUpTo(8)), -1, TileScroller.scrollStep * 2 + GameUtils.randomUpTo(4), 90, 0));
    }

    // Waves start only when the ship is alone, after a random roll, so each wave must be cleared
    // first.
    if (players.length == 1 && GameUtils.randomUpTo(70) == 0) {
      ++spawnCounter;
      // With maxWaves 5, waves spawn at counters 1 to 5 and the sixth roll loads the next level.
      if (spawnCounter > maxWaves) {
        nextLevel();
      } else {
        // waveSizes holds {min, max} unpacked from 8-bit fields; for example 1026 unpacks to 2
        // and 4 if the low byte comes first.
        waveSize = waveSizes[0] + GameUtils.randomUpTo(waveSizes[1] - waveSizes[0]);

        for (spawned = 0; spawned < waveSize; ++spawned) {
          // Adding 3 skips the three player ship rows at the top of enemyTable.
          int typeIndex = 3 + waveTypes[GameUtils.randomUpTo(waveTypes.length - 1)];
          // The bounty grows with level and wave and shrinks with difficulty: points 10 at level
          // 2, wave 3 and difficulty 2 gives 10*23/50 = 4, for 14 points in all.
          int bounty = enemyTable[typeIndex * 6 + 4] * (level * 10 + spawnCounter) / (difficulty == 0 ? 100 : (difficulty == 1 ? 67 : 50));
          // Each enemyTable row has 6 ints: frame, -1, weapons (bulletTable rows packed four bits
          // each), speed, points, behaviour. Behaviour 2 adds randomUpTo(1), so it becomes 2 or 3.
          players = appendPlayer(players, new Player(30 + GameUtils.randomUpTo(GameCanvas.screenWidth - 60), -20, enemyTable[typeIndex * 6], enemyTable[typeIndex * 6 + 1], enemyTable[typeIndex * 6 + 3], enemyTable[typeIndex * 6 + 5] + (enemyTable[typeIndex * 6 + 5] == 2 ? GameUtils.randomUpTo(1) : 0), enemyTable[typeIndex * 6 + 2], enemyTable[typeIndex * 6 + 4] + bounty, false));
        }
      }
    }

  }

  /**
   * Moving past the last configured level goes to state 5 instead of the level text screen.
   */
  public static void nextLevel() {
    spawnCounter = 0;
    if (loadLevel(++level)) {
      pendingState = 0;
    } else {
      pendingState = 5;
    }

  }

  public static boolean loadLevel(int index) {
    // Index 1 reads entries 3, 4 and 5: 7 waves, type bits 1, sizes packed in 1026.
    if (levelConfig.length > index * 3) {
      maxWaves = levelConfig[index * 3];
      waveSizes = GameUtils.unpackFields(levelConfig[index * 3 + 2], 8);
      waveTypes = GameUtils.bitsToIndices(levelConfig[index * 3 + 1]);
      if (index == 0) {
        // Levels 0 and 11 switch the background ranges; other levels keep the ones already set.
        TileScroller.setRanges(14, 16, 25, 11);
      } else if (index == 11) {
        TileScroller.setRanges(15, 27, 37, 10);
      }

      return true;
    } else {
      return false;
    }
  }

  public static void leaveToMenu() {
    // Only the pause screen can leave to the menu.
    if (state == 6) {
      finished = true;
      GameCanvas.nextState = 2;
    }

  }

  public static void onSelect() {
    if (state == 7) {
      // Set directly rather than through pendingState, so previousState is not recorded for this
      // step.
      state = 8;
      GameCanvas.counter = 0;
    } else if (state == 1) {
      pauseGame();
    } else {
      if (state == 6) {
        // Time spent paused is added to startTime and the effect end, so neither the clock nor
        // invulnerability runs down during a pause; a 5000 ms pause shifts both by 5000.
        long elapsed = System.currentTimeMillis() - lastTickTime;
        if (effectEndTime > 0L) {
          effectEndTime += elapsed;
        }

        startTime += elapsed;
        pendingState = previousState;
        previousState = -1;
      } else if (state == 3 || state == 5) {
        // From state 3 or 5, a new game is prepared and control passes to GameCanvas state 2.
        startGame();
        startTime = 0L;
        finished = false;
        GameCanvas.nextState = 2;
      }

    }
  }

  /**
   * Returns to ship selection with level 0 loaded; the play arrays are rebuilt later by startGame.
   */
  public static void resetGame() {
    pendingState = 7;
    level = 0;
    spawnCounter = 0;
    lives = 3;
    score = 0;
    loadLevel(level);
    timedMode = false;
  }

  public static void pauseGame() {
    if (state == 1) {
      pendingState = 6;
    }

  }

  public static void startGame() {
    players = new Player[0];
    bullets = new Bullet[0];
    powerUps = new Drop[0];
    drops = new Drop[0];
    // Only the first three enemyTable rows are player ships; shipIndex 0..2 picks one. Health
    // scales with difficulty, for example 80*(4-1)/2 = 120.
    players = appendPlayer(players, new Player(GameCanvas.screenWidth / 2, bottomY, enemyTable[shipIndex * 6], enemyTable[shipIndex * 6 + 1], enemyTable[shipIndex * 6 + 3], 0, 0, enemyTable[shipIndex * 6 + 4] * (4 - difficulty) / 2, true));
    // All power-ups reset with the new ship, so they never carry over between levels or respawns.
    effectEndTime = 0L;
    chainType = 1;
    bonusType = 0;
    missileCount = 0;
    bonusTimer = 1;
    chainTimer = 1;
  }

  /**
   * Speed scales with screen height: speed 9 on a 240-pixel screen gives 9*240/320 = 6.
   */
  public static void spawnBullet(int typeIndex, int x, int y, int direction, int side) {
    bullets = appendBullet(bullets, new Bullet(x, y, bulletTable[typeIndex * 7], bulletTable[typeIndex * 7 + 1], bulletTable[typeIndex * 7 + 6], bulletTable[typeIndex * 7 + 3] * GameCanvas.screenHeight / 320, direction, bulletTable[typeIndex * 7 + 2], side));
  }

  public static void spawnDrop(int dropType, int x, int y) {
    // -1 means the bullet has no drop effect; the drop starts on the current animation clock.
    if (dropType != -1) {
      drops = appendDrop(drops, new Drop(x, y, dropType, -1, -1, 90, SpriteSheet.animClock));
    }

  }

  private static void fireShots(Player player) {
    // The target is cleared before each shot.
    player.setTarget(-1, -1);
    int i;
    // A held missile replaces the whole volley and uses up one missile per shot, leaving the
    // weapon and chain timers untouched.
    if (missileCount > 0) {
      spawnBullet(3, player.x, player.y - player.getHeight() / 2, 270, 0);
      if (missileCount > 0) {
        --missileCount;
      }
    } else {
      // The offset picks the angle list: chainType 2 uses -2 and 2 (angles 260 and 280), chainType
      // 3 uses 0, -2 and 2 (270, 260, 280).
      byte[] angleAdjust = new byte[]{0, -2, 2, -1, 1};

      for (i = 0; i < chainType; ++i) {
        byte adjust = angleAdjust[i + (chainType - 1) % 2];
        // Each bullet is shifted sideways by a quarter of the ship width per step of adjust,
        // matching its angle.
        spawnBullet(bonusType, player.x + player.getWidth() / 4 * adjust, player.y - player.getHeight() / 2, 270 + 5 * adjust, 0);
      }

      if (bonusTimer > 0) {
        --bonusTimer;
        if (bonusTimer == 0) {
          bonusType = 0;
        }
      }

      if (chainTimer > 0) {
        --chainTimer;
        if (chainTimer == 0) {
          chainType = 1;
        }
      }
    }

  }

  /**
   * Append and remove helpers copy the whole array each call, so callers must store the returned
   * array; remove needs an index from 0 to length-1.
   */
  private static Player[] appendPlayer(Player[] players, Player player) {
    Player[] newArray = new Player[players.length + 1];
    System.arraycopy(players, 0, newArray, 0, players.length);
    newArray[newArray.length - 1] = player;
    return newArray;
  }

  private static Player[] removePlayer(Player[] players, int index) {
    Player[] newArray = new Player[players.length - 1];
    System.arraycopy(players, 0, newArray, 0, index);
    System.arraycopy(players, index + 1, newArray, index, players.length - index - 1);
    return newArray;
  }

  private static Drop[] appendDrop(Drop[] drops, Drop drop) {
    Drop[] newArray = new Drop[drops.length + 1];
    System.arraycopy(drops, 0, newArray, 0, drops.length);
    newArray[newArray.length - 1] = drop;
    return newArray;
  }

  private static Drop[] removeDrop(Drop[] drops, int index) {
    Drop[] newArray = new Drop[drops.length - 1];
    System.arraycopy(drops, 0, newArray, 0, index);
    System.arraycopy(drops, index + 1, newArray, index, drops.length - index - 1);
    return newArray;
  }

  private static Bullet[] appendBullet(Bullet[] bullets, Bullet bullet) {
    Bullet[] newArray = new Bullet[bullets.length + 1];
    System.arraycopy(bullets, 0, newArray, 0, bullets.length);
    newArray[newArray.length - 1] = bullet;
    return newArray;
  }

  private static Bullet[] removeBullet(Bullet[] bullets, int index) {
    Bullet[] newArray = new Bullet[bullets.length - 1];
    System.arraycopy(bullets, 0, newArray, 0, index);
    System.arraycopy(bullets, index + 1, newArray, index, bullets.length - index - 1);
    return newArray;
  }

  /**
   * Types 0 to 3 set chain 2 to 5, 4 adds a missile, 5 and 6 set weapon 1 or 2, 7 starts a 30 s
   * effect, and anything larger returns 100 health; picking the active kind again adds 10 shots.
   */
  private static int applyPowerUp(int dropType) {
    if (dropType < 4) {
      if (chainType != 2 + dropType) {
        chainType = 2 + dropType;
        chainTimer = 10;
      } else {
        chainTimer += 10;
      }
    } else if (dropType == 4) {
      ++missileCount;
    } else if (dropType < 7) {
      dropType -= 4;
      if (bonusType != dropType) {
        bonusType = dropType;
        bonusTimer = 10;
        // A new weapon resets the chain to a single bullet.
        chainType = 1;
      } else {
        bonusTimer += 10;
      }
    } else {
      if (dropType != 7) {
        return 100;
      }

      effectEndTime = System.currentTimeMillis() + 30000L;
    }

    return 0;
  }

  /**
   * Reads the fields in the order saveProgress writes them and opens on the pause screen, with
   * previousState as the state to resume.
   */
  public static void loadProgress() {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("GSARS", false);
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
      shipIndex = in.readByte();
      score = in.readInt();
      previousState = in.readByte();
      state = 6;
      // The stored elapsed time is turned back into a start time, so the HUD clock continues from
      // the saved value.
      startTime = System.currentTimeMillis() - in.readLong();
      lastTickTime = System.currentTimeMillis();
      level = in.readByte();
      spawnCounter = in.readByte();
      in.close();
      store.closeRecordStore();
    } catch (Exception ignored) {
      // a record that fails to read still closes the store
      try {
        store.closeRecordStore();
      } catch (Exception e) {
      }
    }

  }

  /**
   * Writes one record: ship byte, score int, state byte, elapsed long, level byte, wave byte; any
   * failure is silently dropped.
   */
  public static void saveProgress() {
    try {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buffer);
      out.writeByte(shipIndex);
      out.writeInt(score);
      // While paused, the state to resume is stored and the paused time is folded into startTime
      // so it is not counted as played.
      if (state == 6) {
        out.writeByte(previousState);
        startTime += System.currentTimeMillis() - lastTickTime;
      } else {
        out.writeByte(state);
      }

      out.writeLong(System.currentTimeMillis() - startTime);
      out.writeByte(level);
      out.writeByte(spawnCounter);
      GameUtils.saveRecord(buffer, "GSARS");
    } catch (Exception ignored) {
    }

  }
}
