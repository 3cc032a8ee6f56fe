/*
 * Holds one LCDUI Image; setImage casts its argument, so a non-Image object throws
 * ClassCastException.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageHolder {
  Image image;
  
  public final void setImage(Object img) {
    image = ((Image)img);
  }
}
