/*
 * Stores the width and height of a display container and calls the subclass's invalidate whenever
 * either changes.
 */
package rs.lib.mp.pixi;

public abstract class SizedObject extends DisplayObjectContainer implements Sizeable {
   private float width;
   private float height;

   /**
    * Can invalidate up to three times: once for each side the setters change, then once more even
    * when neither side changed.
    */
   @Override
   public void setSize(float width, float height) {
      this.setWidth(width);
      this.setHeight(height);
      this.invalidate();
   }

   @Override
   public float getHeight() {
      return this.height;
   }

   @Override
   public float getWidth() {
      return this.width;
   }

   @Override
   public void setHeight(float height) {
      if (this.height != height) {
         this.height = height;
         this.invalidate();
      }
   }

   @Override
   public void setWidth(float width) {
      if (this.width != width) {
         this.width = width;
         this.invalidate();
      }
   }

   protected abstract void invalidate();
}
