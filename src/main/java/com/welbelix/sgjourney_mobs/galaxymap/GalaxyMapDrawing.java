/*
 * Lays out a galaxy-map snapshot on an abstract Canvas in a fixed 480 by 288 coordinate space, so
 * any Canvas implementation can draw the same picture. Mode 0 is the map view: world markers at
 * positions from GalaxyMapSnapshot, a sidebar of four lords per page, friendship bars, and details
 * of the selected world. Any other mode draws a twelve-row table; mode 1 lists worlds and the
 * other modes list lords. pages and draw share the same rows-per-page figures, and draw clamps the
 * page itself, so callers may pass any page index.
 */
package com.welbelix.sgjourney_mobs.galaxymap;

public final class GalaxyMapDrawing {
   public static final int WIDTH = 480;
   public static final int HEIGHT = 288;
   private static final int PALE = -1905165;
   private static final int MUTED = -7034439;
   private static final int GREEN = -10103389;

   private GalaxyMapDrawing() {
   }

   private static String shortName(String id, int max) {
      String s = GalaxyMapSnapshot.name(id);
      // Example: a 25-character name with max 19 becomes its first 17 characters plus "..",
      // exactly 19. Callers pass max of at least 11, which keeps the substring end non-negative.
      return s.length() > max ? s.substring(0, max - 2) + ".." : s;
   }

   public static int pages(GalaxyMapSnapshot snapshot, int mode) {
      // Mode 1 counts worlds; mode 0 and every other mode count lords.
      int size = mode == 0 ? snapshot.lords().size() : (mode == 1 ? snapshot.worlds().size() : snapshot.lords().size());
      int rows = mode == 0 ? 4 : 12;
      // Ceiling division with a floor of one page. Example: 13 lords in table mode give (13 + 11)
      // / 12 = 2 pages, and an empty list still gives 1.
      return Math.max(1, (size + rows - 1) / rows);
   }

   public static String owner(GalaxyMapSnapshot.World world) {
      // A blank owner falls back to the faction name.
      return world.owner().isBlank() ? GalaxyMapSnapshot.name(world.faction()) : GalaxyMapSnapshot.name(world.owner());
   }

   private static void bar(GalaxyMapDrawing.Canvas canvas, int x, int y, int width, int value, int color) {
      canvas.fill(x, y, width, 4, -14207165);
      // The value is per-mille, clamped to 0 to 1000. Example: width 113 and value 500 give 113 *
      // 500 / 1000 = 56 pixels after integer division.
      int fill = width * Math.max(0, Math.min(1000, value)) / 1000;
      if (fill > 0) {
         canvas.fill(x, y, fill, 4, color);
      }

   }

   public static void draw(GalaxyMapDrawing.Canvas canvas, GalaxyMapSnapshot snapshot, int mode, int page, String selected) {
      canvas.background();
      canvas.text("SGC // GALACTIC SITUATION", 12, 12, PALE, 1.0F);
      canvas.text("LIVE", 438, 12, GREEN, 1.0F);
      // Example: with 2 pages, page -3 becomes 0 and page 7 becomes 1.
      page = Math.max(0, Math.min(pages(snapshot, mode) - 1, page));
      if (mode != 0) {
         table(canvas, snapshot, mode, page);
      } else {
         for(GalaxyMapSnapshot.World w : snapshot.worlds()) {
            int[] p = GalaxyMapSnapshot.position(w.id());
            int color = GalaxyMapSnapshot.color(w);
            boolean active = w.id().equals(selected);
            canvas.fill(p[0] - 6, p[1] - 6, 12, 12, -14405059);
            canvas.fill(p[0] - 3, p[1] - 3, 6, 6, color);
            canvas.fill(p[0] - 1, p[1] - 1, 2, 2, -459521);
            if (active) {
               canvas.fill(p[0] - 9, p[1] - 9, 18, 1, color);
               canvas.fill(p[0] - 9, p[1] + 8, 18, 1, color);
               canvas.fill(p[0] - 9, p[1] - 9, 1, 18, color);
               canvas.fill(p[0] + 8, p[1] - 9, 1, 18, color);
            }

            String label = shortName(w.id(), 19);
            // Moves the label left so it ends before x 318 at about 5 pixels per character,
            // keeping it clear of the sidebar. A 19-character label starts no further right than
            // 223.
            canvas.text(label, Math.min(p[0] + 9, 318 - label.length() * 5), p[1] - 5, color, 0.8F);
         }

         canvas.text("SYSTEM LORDS", 339, 42, MUTED, 0.8F);

         // Page p shows lords 4p to 4p + 3. Example: page 1 draws lords 4 to 7 at y 59, 90, 121
         // and 152.
         for(int n = page * 4; n < Math.min(snapshot.lords().size(), page * 4 + 4); ++n) {
            GalaxyMapSnapshot.Lord l = snapshot.lords().get(n);
            int y = 59 + (n - page * 4) * 31;
            int color = GalaxyMapSnapshot.lordColor(l.id());
            canvas.fill(338, y, 3, 23, color);
            canvas.text(shortName(l.id(), 11), 347, y, color, 0.8F);
            canvas.text(l.alive() ? "ACTIVE" : "DEFEATED", 410, y, l.alive() ? MUTED : -5533038, 0.6F);
            bar(canvas, 347, y + 13, 113, l.hate(), -2200471);
            canvas.text("Hatred " + GalaxyMapSnapshot.percent(l.hate()) + "%", 347, y + 19, MUTED, 0.65F);
            canvas.text("Worlds " + l.territory(), 410, y + 19, MUTED, 0.6F);
         }

         canvas.text("FRIENDSHIP", 339, 198, MUTED, 0.8F);
         canvas.text("Tok'ra", 339, 214, PALE, 0.8F);
         canvas.text(GalaxyMapSnapshot.percent(snapshot.tokraTrust()) + "%", 439, 214, GREEN, 0.8F);
         bar(canvas, 339, 226, 121, snapshot.tokraTrust(), GREEN);
         canvas.text("Asgard", 339, 242, PALE, 0.8F);
         canvas.text(GalaxyMapSnapshot.percent(snapshot.asgardTrust()) + "%", 439, 242, -7021337, 0.8F);
         bar(canvas, 339, 254, 121, snapshot.asgardTrust(), -7021337);
         // If no world matches the selected id, including a null selection, the first world is
         // used; an empty list leaves chosen null.
         GalaxyMapSnapshot.World chosen = snapshot.worlds().stream().filter((w) -> w.id().equals(selected)).findFirst().orElse(snapshot.worlds().isEmpty() ? null : snapshot.worlds().getFirst());
         if (chosen != null) {
            canvas.text(shortName(chosen.id(), 36), 12, 249, GalaxyMapSnapshot.color(chosen), 1.0F);
            String status = chosen.liberated() ? " / Liberated" : "";
            // Shows the owner id when set and otherwise the faction id, both shortened.
            canvas.text("Control: " + shortName(chosen.owner().isBlank() ? chosen.faction() : chosen.owner(), 39) + status, 12, 264, PALE, 0.75F);
         } else {
            canvas.text("No registered worlds", 12, 249, MUTED, 1.0F);
         }

         canvas.text(snapshot.worlds().size() + " worlds / select a colored marker", 12, 278, MUTED, 0.65F);
         // The lords page counter appears only when the lords do not fit on one page.
         if (pages(snapshot, mode) > 1) {
            canvas.text("Lords " + (page + 1) + "/" + pages(snapshot, mode), 339, 276, MUTED, 0.65F);
         }

      }
   }

   private static void table(GalaxyMapDrawing.Canvas canvas, GalaxyMapSnapshot snapshot, int mode, int page) {
      canvas.fill(8, 35, 464, 238, -16051685);
      String[] headers = mode == 1 ? new String[]{"WORLD", "CONTROL", "FACTION", "STATUS"} : new String[]{"SYSTEM LORD", "HOMEWORLD", "STATUS", "HATRED / WORLDS"};
      int[] x = new int[]{14, 148, 282, 391};

      for(int i = 0; i < 4; ++i) {
         canvas.text(headers[i], x[i], 44, MUTED, 0.75F);
      }

      int size = mode == 1 ? snapshot.worlds().size() : snapshot.lords().size();

      // Rows are 16 pixels apart starting at y 64. Example: page 1 holds items 12 to 23, and its
      // last row sits at y 64 + 11 * 16 = 240.
      for(int n = page * 12; n < Math.min(size, page * 12 + 12); ++n) {
         int y = 64 + (n - page * 12) * 16;
         // Only even item indices get a shaded band, which alternates the row shading.
         if ((n & 1) == 0) {
            canvas.fill(10, y - 2, 460, 15, -15721176);
         }

         if (mode == 1) {
            GalaxyMapSnapshot.World w = snapshot.worlds().get(n);
            int color = GalaxyMapSnapshot.color(w);
            canvas.text(shortName(w.id(), 23), 14, y, color, 0.8F);
            canvas.text(shortName(w.owner().isBlank() ? w.faction() : w.owner(), 23), 148, y, color, 0.8F);
            canvas.text(shortName(w.faction(), 18), 282, y, PALE, 0.8F);
            canvas.text(w.liberated() ? "Liberated" : "Controlled", 391, y, w.liberated() ? GREEN : MUTED, 0.7F);
         } else {
            GalaxyMapSnapshot.Lord l = snapshot.lords().get(n);
            int color = GalaxyMapSnapshot.lordColor(l.id());
            canvas.text(shortName(l.id(), 23), 14, y, color, 0.8F);
            canvas.text(shortName(l.home(), 23), 148, y, PALE, 0.8F);
            canvas.text(l.alive() ? "Active" : "Defeated", 282, y, l.alive() ? PALE : MUTED, 0.8F);
            canvas.text(GalaxyMapSnapshot.percent(l.hate()) + "% / " + l.territory(), 391, y, -2200471, 0.8F);
         }
      }

      canvas.text("Page " + (page + 1) + " / " + pages(snapshot, mode), 14, 278, MUTED, 0.7F);
      canvas.text("Friendship: Tok'ra " + GalaxyMapSnapshot.percent(snapshot.tokraTrust()) + "%  /  Asgard " + GalaxyMapSnapshot.percent(snapshot.asgardTrust()) + "%", 150, 278, GREEN, 0.7F);
   }

   /**
    * Drawing target for the layout above. All coordinates are in the 480 by 288 space, and scale
    * sizes the text.
    */
   public interface Canvas {
      void background();

      void fill(int x, int y, int width, int height, int color);

      void text(String text, int x, int y, int color, float scale);
   }
}
