package com.game.world;

import java.lang.reflect.Array;

/**
 * Five slots of two ints each, all starting at -1, plus one flag per slot.
 */
public final class SkillBar {
   public String label;
   public int[][] slots;
   public boolean[] flags;
   private static int slotCount = 5;

   public SkillBar(String label) {
      this.label = label;
      // Same shape as new int[slotCount][2].
      this.slots = (int[][])Array.newInstance(Integer.TYPE, new int[]{slotCount, 2});
      this.flags = new boolean[slotCount];

      int i;
      for(i = 0; i < this.slots.length; ++i) {
         this.slots[i][0] = -1;
         this.slots[i][1] = -1;
      }

      for(i = 0; i < this.flags.length; ++i) {
         this.flags[i] = false;
      }

   }
}
