/*
 * One short-lived visual effect, linked to others through next and prev. setup resets it and
 * chooses its animation and motion by kind, and drawNumber draws a signed number from digit
 * frames.
 */
package unnamed;

public final class SpriteEffect {
  SpriteEffect next = null;
  SpriteEffect prev = null;
  int type;
  int sheet;
  int x;
  int y;
  int dx;
  int dy;
  int counter;
  int param;
  boolean active = false;
  byte flag;
  Animator anim;
  Animator overlay;
  int animIndex = 0;
  Sprite sprite;
  
  public final void setup(int kind, int index, int sx, int sy, int vx, int vy, int p) {
    counter = 0;
    active = true;
    type = kind;
    sheet = index;
    x = sx;
    y = sy;
    dx = vx;
    dy = vy;
    param = p;
    animIndex = -1;
    switch (kind) {
      case 2:
        animIndex = 0;
        break;
      case 3:
        Sprite spr = Assets.slots[sheet];
        int len = spr.getAnimFrameCount(0);
        animIndex = 0;
        // Kinds 3, 11 and 12 hold position in 8.8 fixed point, shifted left 8, with dx and dy as
        // the per-step move toward a fixed target; here the target (149, 3) is reached over the
        // animation's len frames.
        dx = (149 - sx << 8) / len;
        dy = (3 - sy << 8) / len;
        x = sx << 8;
        y = sy << 8;
        flag = 1;
        break;
      case 4:
        animIndex = param;
        break;
      case 5:
        animIndex = 0;
        break;
      case 6:
        animIndex = param;
        break;
      case 7:
        dy = 256;
        break;
      case 8:
        animIndex = 0;
        break;
      case 9:
        animIndex = 0;
        break;
      case 10:
        animIndex = 1;
        break;
      case 11:
        // Example: sx 9 gives dx = (24 << 8) / 6 = 1024, which is four pixels per step over six
        // steps.
        dx = (33 - sx << 8) / 6;
        dy = (5 - sy << 8) / 6;
        x = sx << 8;
        y = sy << 8;
        flag = 1;
        if (param <= 0) {
          active = false;
        }
        break;
      case 12:
        sprite = Assets.slots[sheet];
        int n = sprite.getAnimFrameCount(0) - 1;
        // n and n - 4 are both used as divisors, so the first animation needs a frame count other
        // than 1 and 5.
        dx = (Config.timerX - sx << 8) / n;
        dy = (Config.timerY - sy << 8) / (n - 4);
        x = sx << 8;
        y = sy << 8;
        flag = 0;
        animIndex = 0;
        break;
      case 14:
        animIndex = 0;
        break;
      case 16:
        // The slot is loaded before play reads Assets.slots[sheet].
        Assets.loadSlot(sheet);
        animIndex = 0;
        break;
    }
    if (animIndex != -1) {
      anim = new Animator();
      anim.play(Assets.slots[sheet], animIndex, true, false);
    }
  }
  
  final void drawNumber(long n, int px, int py) {
    if (n == 0L) {
      return;
    }
    char[] digits = 
        String.valueOf(Math.abs(n)).toCharArray();
    sprite = Assets.slots[sheet];
    // Frame 13 or 11 is the sign; the digits use frames 0 to 9 by value, and each frame advances
    // px by its unsigned width.
    int sign = n < 0L ? 13 : 11;
    int signW = sprite.frameWidths[sign] & 0xFF;
    sprite.drawFrame(sign, px, py, 0);
    px += signW;
    for (int i = 0; i < digits.length; i++) {
      int di = digits[i] - 48;
      int dw = sprite.frameWidths[di] & 0xFF;
      sprite.drawFrame(di, px, py, 0);
      px += dw;
    }
  }
}
