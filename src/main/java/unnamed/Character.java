/*
 * Holds one board cell's occupant: its pixel position, a tile code, a state and the animation that
 * state selects. The constructor and reset place it on the grid, then setState picks a sheet and
 * sequence from the state and tile and starts the Animator. render draws only while dirty is set
 * and clears it afterwards. Tile -1 means the cell holds no tile, and canAct, isClear and isHazard
 * read the tile together with BoardScreen's tile flags.
 */
package unnamed;

public final class Character {
  public int x;
  public int y;
  public int state;
  public Menu animation;
  public boolean moving;
  public byte tile;
  public int sheet;
  public boolean flagged;
  public boolean dirty;
  public byte tileAttr;
  /**
   * Plays the sequence that setState picked; render uses it in states 1 to 3.
   */
  Animator renderer;
  
  public Character(int row, int col) {
    state = -1;
    animation = new Menu();
    dirty = true;
    placeAt(row, col);
    // State 0 leaves anim at -1, so setState never reaches renderer here, which is why renderer
    // can be created after this call.
    setState(0);
    renderer = new Animator();
    moving = false;
    flagged = false;
  }
  
 
  /**
   * The row sets y and the column sets x, each cell being 18 pixels from the grid origin.
   */
  private void placeAt(int row, int col) {
    // Example: row 2, column 3 gives x = boardOffsetX + 54 and y = boardOffsetY + 36.
    x = (BoardScreen.boardOffsetX + col * 18);
    y = (BoardScreen.boardOffsetY + row * 18);
    animation.set(row, col);
  }
  
  /**
   * Unlike the constructor, keeps the existing renderer and leaves moving and flagged unchanged;
   * setState(0) still marks the cell dirty.
   */
  public final void reset(int row, int col) {
    state = -1;
    animation = new Menu();
    placeAt(row, col);
    setState(0);
  }
  
  public final void setGem(byte pose) {
    animation.setGem(pose, 0);
  }
  
  /**
   * An empty cell (tile -1) can always act; a tile with flag 1 also needs the Menu state to be
   * neither 6 nor 7.
   */
  public final boolean canAct() {
    if (tile != -1) {
      if (BoardScreen.hasAllTileFlags(tile, 1)) {
        return state == 0 && 
          animation.getState() != 7 && animation.getState() != 6;
      }
      return state == 0;
    }
    return true;
  }
  
  public final boolean isClear() {
    return tile == -1 || 
      !BoardScreen.hasAllTileFlags(tile, 2);
  }
  
  /**
   * True only for a present tile without flag 2, so an empty cell is clear but is not a hazard.
   */
  public final boolean isHazard() {
    return tile != -1 && 
      !BoardScreen.hasAllTileFlags(tile, 2);
  }
  
  public final boolean isSolidTile() {
    return BoardScreen.hasAllTileFlags(tile, 2);
  }
  
  /**
   * Each state and tile pair picks an animation sheet and a sequence (anim); anim -1 means
   * nothing plays.
   */
  public final void setState(int newState) {
    dirty = true;
    state = newState;
    int anim = -1;
    // State 0 has no case, so it keeps the previous sheet and plays nothing; render then draws
    // only the static tile frame.
    switch (newState) {
      case -1:
        sheet = -1;
        break;
      case 1:
        switch (tile) {
          case 1:
            sheet = 39;
            anim = 0;
            break;
          case 3:
            sheet = 35;
            anim = 0;
            break;
          case 5:
            sheet = 37;
            anim = 0;
            break;
          default:
            sheet = 33;
            anim = 0;
            break;
        } break;
      case 2:
        switch (tile) {
          case 1:
            sheet = 39;
            anim = 1;
            break;
          case 2:
            sheet = 34;
            anim = 0;
            break;
          case 3:
            sheet = 35;
            anim = 1;
            break;
          case 5:
            sheet = 37;
            anim = 1;
            break;
          case 6:
            if (BoardScreen.autoPlay) {
              sheet = 38;
              anim = 1;
            } else if (flagged) {
              sheet = 36;
              anim = 5;
            } else {
              sheet = 36;
              anim = 2;
            }
            break;
          case 7:
            if (BoardScreen.autoPlay) {
              sheet = 38;
              anim = 2;
            } else {
              sheet = 38;
              anim = 5;
            }
            break;
          default:
            if (BoardScreen.autoPlay) {
              sheet = 38;
              anim = 0;
            } else if (flagged) {
              // A flagged cell with an ordinary tile drops back to state 0 instead of animating;
              // the recursive call leaves state at 0, and anim stays -1 here.
              setState(0);
              flagged = false;
            } else {
              sheet = 36;
              anim = 0;
            }
            break;
        } break;
      case 3:
        switch (tile) {
          case 1:
            sheet = 39;
            anim = 1;
            break;
          case 2:
            sheet = 34;
            anim = 1;
            break;
          case 3:
            sheet = 35;
            anim = 1;
            break;
          case 5:
            sheet = 37;
            anim = 2;
            break;
          case 7:
            sheet = 38;
            anim = 3;
            break;
          default:
            sheet = 36;
            anim = 3;
        } break;
    }
    if (anim != -1) {
      renderer.play(
          Assets.slots[sheet], anim, true, false);
    }
  }
  
  public final void render() {
    // States 0 and 2 draw frame number tile from slot 32 beneath any animation; each change is
    // drawn at most once until something sets dirty again.
    if (dirty) {
      switch (state) {
        case 0:
          if (tile != -1) {
            Assets.slots[32].
                drawFrame(tile, x, y, 0);
          }
          break;
        case 1:
          renderer.render(x, y);
          break;
        case 2:
          if (tile != -1) {
            Assets.slots[32].
                drawFrame(tile, x, y, 0);
          }
          renderer.render(x, y);
          break;
        case 3:
          renderer.render(x, y);
          break;
      }
      dirty = false;
    }
  }
}
