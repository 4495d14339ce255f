/*
 * Represents one piece standing on a Waypoint, which moves between waypoints over 200 ms and plays
 * numbered per-tick animations drawn with sprites fetched from its GameHost. place or spawn puts
 * it on a waypoint and resets its move and animation state. moveTo or moveToWithStart records the
 * old waypoint and a start time, and updateMove or checkMove refresh the elapsed time and end the
 * move. draw or drawAt interpolates the position from that elapsed time and hands off to
 * drawSprite. stepAnimation advances animation and animationStep, which drawSprite reads to pick
 * sprite columns; some animations end by removing the unit from its waypoint or by updating host
 * event state.
 */
import javax.microedition.lcdui.Graphics;

public final class Unit {
   /**
    * Source of every sprite and of the event arrays written in stepAnimation; getSprite
    * dereferences it, so it must be non-null before any draw call.
    */
   public GameHost host;
   public int type;
   /**
    * Frame counter for types 1, 2 and 8; drawSprite advances it on each draw call, so these
    * sprites cycle at the draw rate, not the stepAnimation rate.
    */
   public int frame;
   public boolean moved = false;
   /**
    * Type 4 draws column (3 - stage) * 22, so stage 3 gives column 0 and stage 0 gives x offset
    * 66; at the end of animation 7 a stage of 0 turns the unit into type 0.
    */
   public int stage;
   public int color;
   /**
    * Copied into color at step 3 of animation 8 and used as the overlay palette before that, so it
    * must be set before that animation starts.
    */
   public int nextColor;
   /**
    * Waypoint held before the last moveTo; the start point of the interpolation while moveState is
    * 1.
    */
   public Waypoint previous;
   public Waypoint waypoint;
   public Waypoint target = null;
   /**
    * 1 while a move is in progress, 0 otherwise; only the two moveTo methods set it to 1, and they
    * also set previous.
    */
   public int moveState;
   private long moveStart;
   /**
    * Refreshed only by updateMove and checkMove; draw reads the last stored value, so the drawn
    * position stands still unless one of them is called between draws.
    */
   private long moveElapsed;
   public boolean selected = false;
   public boolean attacked = false;
   public boolean hidden = false;
   /**
    * When set, draw with showArrow dereferences target, so target must be non-null whenever aiming
    * is true.
    */
   public boolean aiming = false;
   public boolean waiting = false;
   /**
    * Values 1 and 2 select the alternate columns or frame cycling in the idle drawing branch, and
    * 0 selects the rest pose; for type 2, a value of 2 draws nothing.
    */
   public int motion;
   /**
    * 0 is idle; -1 marks a unit already removed from its waypoint, for which drawSprite draws
    * nothing; positive codes are advanced by stepAnimation.
    */
   public int animation = 0;
   public int animationStep = 0;
   /**
    * Both tables are indexed by a getDirection result 0..11: the frame picks a 48-pixel column and
    * the transform goes to setTransform, so direction 4 draws frame 2 with transform 2.
    */
   private static int[] arrowFrames = {0, 1, 2, 3, 2, 1, 0, 2, 1, 0, 1, 2};
   private static int[] arrowTransforms = {0, 0, 0, 0, 2, 2, 2, 3, 3, 1, 1, 1};

   /**
    * Leaves host null, so a unit made this way must have host set before it is drawn.
    */
   public Unit() {
   }

   public Unit(GameHost host) {
      this.host = host;
   }

   /**
    * Screen position of the current waypoint, not the interpolated one; waypoint must be non-null.
    */
   public final int getX() {
      return this.waypoint.getX(false);
   }

   public final int getY() {
      return this.waypoint.getY(false);
   }

   /**
    * Waypoint coordinates relative to an outside origin, used only by drawAt.
    */
   private int getLocalX() {
      return this.waypoint.localX;
   }

   private int getLocalY() {
      return this.waypoint.localY;
   }

   /**
    * Resets frame only for types 1, 8 and 2, and setting moveState to 0 cancels any move in
    * progress; previous, target and the flags are kept.
    */
   public final void place(Waypoint waypoint, int type, int color) {
      this.waypoint = waypoint;
      this.type = type;
      if(type == 1 || type == 8 || type == 2) {
         this.frame = 0;
      }

      this.color = color;
      this.moveState = 0;
      this.animation = 0;
   }

   /**
    * Same state changes as place.
    */
   public final void spawn(Waypoint waypoint, int type, int color) {
      this.waypoint = waypoint;
      this.type = type;
      if(type == 1 || type == 8 || type == 2) {
         this.frame = 0;
      }

      this.color = color;
      this.moveState = 0;
      this.animation = 0;
   }

   public final void moveTo(Waypoint waypoint) {
      // previous must be taken before waypoint is overwritten. With moveElapsed at 0, the first
      // draw places the unit exactly on previous: x - (x - px) * 200 / 200 = px.
      this.previous = this.waypoint;
      this.waypoint = waypoint;
      this.moveState = 1;
      this.moveStart = GameHost.currentTime;
      this.moveElapsed = 0L;
   }

   /**
    * Same as moveTo, but the caller supplies the start time, so several units can share one start
    * or begin partway through the 200 ms.
    */
   public final void moveToWithStart(Waypoint waypoint, long start) {
      this.previous = this.waypoint;
      this.waypoint = waypoint;
      this.moveState = 1;
      this.moveStart = start;
      this.moveElapsed = 0L;
   }

   // A move lasts 200 ms unless it is finished at once.
   public final int updateMove(boolean finish) {
      // Returns 0 once the move is over, so callers can poll it. Example: start 1000, currentTime
      // 1150 gives elapsed 150 and state 1; at 1200 the state drops to 0.
      if(this.moveState == 1) {
         if(finish) {
            this.moveState = 0;
         } else {
            this.moveElapsed = GameHost.currentTime - this.moveStart;
            if(this.moveElapsed >= 200L) {
               this.moveState = 0;
            }
         }
      }

      return this.moveState;
   }

   /**
    * Returns false only on the call that ends the move; it returns true both while moving and when
    * no move was running. It times against GameCanvas.now, while updateMove uses
    * GameHost.currentTime.
    */
   public final boolean checkMove() {
      if(this.moveState == 1) {
         this.moveElapsed = GameCanvas.now - this.moveStart;
         if(this.moveElapsed >= 200L) {
            this.moveState = 0;
            return false;
         }
      }

      return true;
   }

   public final void startAnimation(int animation, int step) {
      // A request is dropped while any animation other than 0, -1 or 1 is running, so such
      // animations cannot be interrupted here; stopAnimation forces idle.
      if(this.animation == 0 || this.animation == -1 || this.animation == 1) {
         this.animation = animation;
         this.animationStep = step;
      }

   }

   public final void stopAnimation() {
      this.animation = 0;
   }

   /**
    * Advances one tick. The boolean is true on most ticks of codes 3, 4 and 7 to 12 and false on
    * their final tick; for codes 3 and 5 it follows silent on later steps. A true silent also
    * suppresses the host callbacks in codes 7 and 8.
    */
   public final boolean stepAnimation(boolean silent) {
      boolean result = false;
      switch(this.animation) {
      case 0:
      default:
         break;
      case 1:
         // Started at step 0, this becomes idle on the fourth call, when the step reaches 4.
         ++this.animationStep;
         if(this.animationStep > 3) {
            this.animation = 0;
         }
         break;
      case 2:
         // The step stops at 2 and the animation never ends by itself; only stopAnimation or place
         // and spawn clear it.
         if(this.animationStep < 2) {
            ++this.animationStep;
         }
         break;
      case 3:
         // Ends when the step reaches 5 and resets frame for types 1, 8 and 2; from step 4 on, the
         // result follows silent.
         ++this.animationStep;
         result = true;
         if(this.animationStep >= 5) {
            this.animation = 0;
            if(this.type == 1 || this.type == 8 || this.type == 2) {
               this.frame = 0;
            }
         }

         if(this.animationStep >= 4) {
            result = silent;
         }
         break;
      case 4:
         ++this.animationStep;
         result = true;
         // Ends in -1 and removes the unit from its waypoint; codes 9 to 12 do the same after 6,
         // 4, 6 and 4 steps.
         if(this.animationStep >= 4) {
            this.animation = -1;
            this.waypoint.removeUnit(this);
            result = false;
         }
         break;
      case 5:
         ++this.animationStep;
         result = silent;
         if(this.animationStep > 1) {
            this.animation = 0;
         }
         break;
      case 6:
         ++this.animationStep;
         if(this.animationStep > 1) {
            this.animation = 0;
         }
         break;
      case 7:
         ++this.animationStep;
         result = true;
         if(this.animationStep >= 4) {
            this.animation = 0;
            // Only a unit whose stage is 0 changes type, and event slot 2 is stamped with the
            // host's game time unless silent is set.
            if(this.stage == 0) {
               this.type = 0;
               if(!silent) {
                  this.host.eventStates[2] = -1;
                  this.host.eventTimes[2] = this.host.gameTime;
               }
            }
         }
         break;
      case 8:
         ++this.animationStep;
         result = true;
         // Color switches exactly at step 3, the tick drawSprite shows the plain sprite 26 frame;
         // from step 4 on, the body is drawn in the new color.
         if(this.animationStep == 3) {
            this.color = this.nextColor;
         }

         if(this.animationStep >= 7) {
            this.animation = 0;
            if(!silent) {
               // Called once, on the final tick at step 7, unless silent is set.
               this.host.onUnitConverted();
            }

            result = false;
         }
         break;
      case 9:
         ++this.animationStep;
         result = true;
         if(this.animationStep >= 6) {
            this.animation = -1;
            this.waypoint.removeUnit(this);
            result = false;
         }
         break;
      case 10:
         ++this.animationStep;
         result = true;
         if(this.animationStep >= 4) {
            this.animation = -1;
            this.waypoint.removeUnit(this);
            result = false;
         }
         break;
      case 11:
         ++this.animationStep;
         result = true;
         if(this.animationStep >= 6) {
            this.animation = -1;
            this.waypoint.removeUnit(this);
            result = false;
         }
         break;
      case 12:
         ++this.animationStep;
         result = true;
         if(this.animationStep >= 4) {
            this.animation = -1;
            this.waypoint.removeUnit(this);
            result = false;
         }
      }

      return result;
   }

   /**
    * Draws nothing while waypoint is null.
    */
   public final void draw(Graphics graphics, boolean showArrow) {
      if(this.waypoint != null) {
         int dx = 0;
         int dy = 0;
         int x = this.getX();
         int y = this.getY();
         // Interpolate from the previous waypoint while moving.
         if(this.moveState == 1) {
            // Linear blend toward the current waypoint. Example: x 100, previous 60, elapsed 50
            // gives 100 - 40 * 150 / 200 = 70.
            x = (int)(x - (x - this.previous.getX(false)) * (200L - this.moveElapsed) / 200L);
            y = (int)(y - (y - this.previous.getY(false)) * (200L - this.moveElapsed) / 200L);
         }

         this.drawSprite(graphics, showArrow, x, y);
      }
   }

   /**
    * Same interpolation in local coordinates offset by originX and originY; it never draws the
    * aiming arrow.
    */
   public final void drawAt(Graphics graphics, int originX, int originY) {
      if(this.waypoint != null) {
         int x = originX + this.getLocalX();
         int y = originY + this.getLocalY();
         if(this.moveState == 1) {
            x = (int)(x - (x - (originX + this.previous.localX)) * (200L - this.moveElapsed) / 200L);
            y = (int)(y - (y - (originY + this.previous.localY)) * (200L - this.moveElapsed) / 200L);
         }

         this.drawSprite(graphics, false, x, y);
      }
   }

   private void drawSprite(Graphics graphics, boolean showArrow, int x, int y) {
      // Sprite 161 is the default body, used with the unit's color palette whenever no other
      // sprite is chosen below.
      Sprite sprite = this.getSprite(161);
      if(this.animation != -1) {
         if(this.animation == 7) {
            // Steps 1 to 3 pair a body frame with a 44-pixel overlay whose column is 3 - step, so
            // the overlay runs from column 2 back to 0.
            if(this.animationStep == 0) {
               sprite = this.getSprite(26);
               sprite.drawRegion(graphics, x, y, 0, 0, 22, 22, 3);
            } else {
               if(this.stage > 0) {
                  sprite = this.getSprite(162);
                  sprite.setPalette(this.color);
                  sprite.drawRegion(graphics, x, y, (3 - this.stage) * 22, 0, 22, 22, 3);
               } else {
                  sprite.setPalette(this.color);
                  sprite.drawRegion(graphics, x, y, 0, 0, 22, 22, 3);
               }

               sprite = this.getSprite(163);
               sprite.setPalette(this.color);
               sprite.drawRegion(graphics, x, y, (3 - this.animationStep) * 44, 0, 44, 44, 3);
            }
         } else {
            if(this.animation == 8) {
               // Steps 0 to 2 draw the overlay in nextColor at column step, and steps 4 to 6 draw
               // the body at column 6 - step (2 down to 0); the early return skips the idle branch
               // and the arrow.
               if(this.animationStep < 3) {
                  sprite.setPalette(this.color);
                  sprite.drawRegion(graphics, x, y, 0, 0, 22, 22, 3);
                  sprite = this.getSprite(163);
                  sprite.setPalette(this.nextColor);
                  sprite.drawRegion(graphics, x, y, this.animationStep * 44, 0, 44, 44, 3);
               } else if(this.animationStep == 3) {
                  sprite = this.getSprite(26);
                  sprite.drawRegion(graphics, x, y, 0, 0, 22, 22, 3);
               } else {
                  sprite.setPalette(this.color);
                  sprite.drawRegion(graphics, x, y, (6 - this.animationStep) * 22, 0, 22, 22, 3);
               }

               return;
            }

            if(this.animation == 1) {
               int step = this.animationStep;
               // Steps above 2 are shown as column 1, so the sequence is columns 0, 1, 2, 1; only
               // types 0 and 101 draw anything during this animation.
               if(this.animationStep > 2) {
                  step = 1;
               }

               if(this.type == 0) {
                  sprite.setPalette(this.color);
                  sprite.drawRegion(graphics, x, y, step * 22, 0, 22, 22, 3);
               } else if(this.type == 101) {
                  sprite = this.getSprite(172);
                  sprite.drawRegion(graphics, x, y, (2 - step) * 26, 0, 26, 26, 3);
               }
            } else if(this.animation == 3) {
               // Steps 0 and 1 use fixed sprites for every type; from step 2 the frame depends on
               // type, and type 0 uses column 4 - step, so steps 2, 3 and 4 give 2, 1 and 0.
               if(this.animationStep == 0) {
                  sprite = this.getSprite(166);
                  sprite.draw(graphics, x, y, 3);
               } else if(this.animationStep == 1) {
                  sprite = this.getSprite(26);
                  sprite.drawRegion(graphics, x, y, 0, 0, 22, 22, 3);
               } else if(this.type == 0) {
                  sprite.setPalette(this.color);
                  sprite.drawRegion(graphics, x, y, (4 - this.animationStep) * 22, 0, 22, 22, 3);
               } else if(this.type == 100) {
                  sprite = this.getSprite(25);
                  sprite.drawRegion(graphics, x, y, (this.animationStep - 2) * 26, 0, 26, 26, 3);
               } else if(this.type == 101) {
                  sprite = this.getSprite(172);
                  sprite.drawRegion(graphics, x, y, (this.animationStep - 2) * 26, 0, 26, 26, 3);
               } else if(this.type == 4) {
                  sprite = this.getSprite(162);
                  sprite.setPalette(this.color);
                  sprite.drawRegion(graphics, x, y, 0, 0, 22, 22, 3);
               } else if(this.type == 1) {
                  sprite = this.getSprite(160);
                  sprite.drawRegion(graphics, x, y, (this.animationStep - 2) * 22, 0, 22, 22, 3);
               } else if(this.type == 8) {
                  sprite = this.getSprite(171);
                  sprite.drawRegion(graphics, x, y, 0, 0, 22, 22, 3);
               } else if(this.type == 2) {
                  sprite = this.getSprite(167);
                  sprite.setPalette(this.color);
                  sprite.drawRegion(graphics, x, y, 0, 0, 22, 22, 3);
               }
            } else if(this.animation == 4 && this.animationStep >= 0) {
               sprite = this.getSprite(26);
               sprite.drawRegion(graphics, x, y, this.animationStep * 22, 0, 22, 22, 3);
            } else if(this.animation == 9 && this.animationStep >= 0) {
               sprite = this.getSprite(26);
               sprite.drawRegion(graphics, x, y, this.animationStep * 22, 0, 22, 22, 3);
               sprite = this.getSprite(173);
               sprite.drawRegion(graphics, x, y, this.animationStep * 81, 0, 81, sprite.height, 3);
            } else if(this.animation == 10 && this.animationStep >= 0) {
               sprite = this.getSprite(26);
               sprite.drawRegion(graphics, x, y, this.animationStep * 22, 0, 22, 22, 3);
               sprite = this.getSprite(174);
               sprite.drawRegion(graphics, x, y, this.animationStep * 68, 0, 68, sprite.height, 3);
            } else if(this.animation == 11 && this.animationStep >= 0) {
               sprite = this.getSprite(26);
               sprite.drawRegion(graphics, x, y, this.animationStep * 22, 0, 22, 22, 3);
               // The 68-pixel strip is drawn only for steps 0 to 3, while the 31-pixel strip
               // continues to step 5.
               if(this.animationStep < 4) {
                  sprite = this.getSprite(174);
                  sprite.drawRegion(graphics, x, y, this.animationStep * 68, 0, 68, sprite.height, 3);
               }

               sprite = this.getSprite(175);
               sprite.drawRegion(graphics, x, y, this.animationStep * 31, 0, 31, sprite.height, 3);
            } else if(this.animation == 12 && this.animationStep >= 0) {
               sprite = this.getSprite(26);
               sprite.drawRegion(graphics, x, y, this.animationStep * 22, 0, 22, 22, 3);
            } else if(this.animation != 5 && this.animation != 6) {
               if(this.type == 0) {
                  sprite.setPalette(this.color);
                  int column = 0;
                  if(this.motion == 0) {
                     column = 0;
                  } else if(this.motion == 1 || this.motion == 2) {
                     column = 4;
                  }

                  sprite.drawRegion(graphics, x, y, column * 22, 0, 22, 22, 3);
               } else if(this.type == 100) {
                  sprite = this.getSprite(25);
                  sprite.drawRegion(graphics, x, y, 52, 0, 26, 26, 3);
               } else if(this.type == 101) {
                  sprite = this.getSprite(172);
                  sprite.drawRegion(graphics, x, y, 52, 0, 26, 26, 3);
               } else if(this.type == 4) {
                  sprite = this.getSprite(162);
                  sprite.setPalette(this.color);
                  sprite.drawRegion(graphics, x, y, (3 - this.stage) * 22, 0, 22, 22, 3);
               } else if(this.type == 1) {
                  int row = 0;
                  if(this.motion == 0) {
                     row = 0;
                  } else if(this.motion == 1 || this.motion == 2) {
                     row = 2;
                  }

                  sprite = this.getSprite(160);
                  sprite.drawRegion(graphics, x, y, this.frame * 22, row * 22, 22, 22, 3);
                  // Cycles 0..3 once per draw call, along the row chosen by motion.
                  ++this.frame;
                  if(this.frame >= 4) {
                     this.frame = 0;
                  }
               } else if(this.type == 2) {
                  // Returning here also skips the aiming arrow for this unit.
                  if(this.motion == 2) {
                     return;
                  }

                  sprite = this.getSprite(167);
                  int row = 0;
                  int column;
                  if(this.motion == 1) {
                     column = 1;
                  } else {
                     // Toggles between columns 0 and 1 on successive draws.
                     ++this.frame;
                     if(this.frame > 1) {
                        this.frame = 0;
                     }

                     column = this.frame;
                  }

                  sprite.setPalette(this.color);
                  sprite.drawRegion(graphics, x, y, column * 22, 0, 22, 22, 3);
               } else if(this.type == 8) {
                  sprite = this.getSprite(171);
                  if(this.motion == 0) {
                     // Resetting to 0 makes the next run with motion 1 or 2 start at column 3,
                     // then continue 4, 2, 3 and so on.
                     this.frame = 0;
                     sprite.drawRegion(graphics, x, y, 0, 0, 22, 22, 3);
                  } else if(this.motion == 1 || this.motion == 2) {
                     ++this.frame;
                     if(this.frame >= 3) {
                        this.frame = 0;
                     }

                     sprite.drawRegion(graphics, x, y, (2 + this.frame) * 22, 0, 22, 22, 3);
                  }
               }

               // Arrow pointing toward the target waypoint.
               if(this.aiming && showArrow) {
                  sprite = this.getSprite(159);
                  int direction;
                  // The direction is taken from the interpolated x and y, so the arrow turns while
                  // the unit moves.
                  if((direction = getDirection(x, y, this.target.getX(false), this.target.getY(false))) != -1) {
                     sprite.setTransform(arrowTransforms[direction]);
                     sprite.drawRegion(graphics, x, y, arrowFrames[direction] * 48, 0, 48, 48, 3);
                  }
               }
            } else if(this.type == 0) {
               // Codes 5 and 6 show one fixed column per type; type 1 still cycles frames on its
               // second row.
               sprite.setPalette(this.color);
               sprite.drawRegion(graphics, x, y, 66, 0, 22, 22, 3);
            } else if(this.type == 1) {
               sprite = this.getSprite(160);
               sprite.drawRegion(graphics, x, y, this.frame * 22, 22, 22, 22, 3);
               ++this.frame;
               if(this.frame >= 4) {
                  this.frame = 0;
               }
            } else if(this.type == 8) {
               sprite = this.getSprite(171);
               sprite.drawRegion(graphics, x, y, 22, 0, 22, 22, 3);
            } else if(this.type == 2) {
               sprite = this.getSprite(167);
               sprite.setPalette(this.color);
               sprite.drawRegion(graphics, x, y, 22, 0, 22, 22, 3);
            }

         }
      }
   }

   /**
    * Only the first tick of animation 12 draws this extra sprite, at the waypoint position without
    * interpolation.
    */
   public final void drawOverlay(Graphics graphics) {
      if(this.animation == 12 && this.animationStep == 0) {
         int x = this.getX();
         int y = this.getY();
         Sprite sprite = this.getSprite(176);
         // Even coordinates are decremented by one, so for non-negative positions the sprite is
         // anchored on an odd pixel.
         if(x % 2 == 0) {
            --x;
         }

         if(y % 2 == 0) {
            --y;
         }

         sprite.draw(graphics, x, y, 3);
      }

   }

   // Direction index (0-11) from the first point toward the second, or -1 when they coincide.
   private static int getDirection(int fromX, int fromY, int toX, int toY) {
      int direction = -1;
      // Screen y grows downward, so 0 points straight up, 3 right, 6 down and 9 left, with the
      // indices rising clockwise.
      if(fromX == toX) {
         if(fromY > toY) {
            direction = 0;
         } else {
            direction = 6;
         }
      } else if(fromY == toY) {
         if(fromX > toX) {
            direction = 9;
         } else {
            direction = 3;
         }
      } else {
         int distanceY;
         int distanceX;
         if(fromX < toX) {
            distanceY = Math.abs(toY - fromY);
            distanceX = Math.abs(toX - fromX);
            if(fromY > toY) {
               // Ties where the vertical and horizontal distances are equal go to the more
               // vertical sector (1, 5, 7 or 11). Example: from (0,0) to (10,-4) gives distances 4
               // and 10 and direction 2.
               if(distanceY >= distanceX) {
                  direction = 1;
               } else if(distanceY < distanceX) {
                  direction = 2;
               }
            } else if(distanceY >= distanceX) {
               direction = 5;
            } else if(distanceY < distanceX) {
               direction = 4;
            }
         } else if(fromX > toX) {
            distanceY = Math.abs(toY - fromY);
            distanceX = Math.abs(toX - fromX);
            if(fromY > toY) {
               if(distanceY >= distanceX) {
                  direction = 11;
               } else if(distanceY < distanceX) {
                  direction = 10;
               }
            } else if(distanceY >= distanceX) {
               direction = 7;
            } else if(distanceY < distanceX) {
               direction = 8;
            }
         }
      }

      return direction;
   }

   /**
    * Delegates to host, so host must be non-null.
    */
   private Sprite getSprite(int id) {
      return this.host.getSprite(id);
   }
}
