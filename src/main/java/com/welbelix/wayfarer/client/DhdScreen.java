/*
 * Shows the dial-home device container screen: a grid of 39 glyph keys, control and iris buttons,
 * the entered address, a status line and energy readouts. Every key and button reports its click
 * to the server as an integer id through the game mode's container button click, except Find in
 * the puddle-jumper style, which opens a local gate picker. Glyph names come from a JSON resource
 * per style, and textures are chosen per style. What is drawn each frame is read from the menu's
 * synced state: selected keys, status, iris progress and energy.
 */
package com.welbelix.wayfarer.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.welbelix.wayfarer.DhdMenu;
import com.welbelix.wayfarer.core.DhdStyle;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.povstalec.sgjourney.common.capabilities.SGJourneyEnergy;

public final class DhdScreen extends AbstractContainerScreen<DhdMenu> {
    private Button irisOpen, irisClose, irisStop;
    private Button find;
    /**
     * Display names per glyph id, filled once in the constructor; index i is also the id key i
     * sends.
     */
    private final String[] names = new String[39];
    private final ResourceLocation texture, litTexture;
    public DhdScreen(DhdMenu menu,Inventory inv,Component title){
        super(menu,inv,title);imageWidth=300;imageHeight=267;
        // Both textures are glyph atlases for the menu's style; the lit one is used for selected
        // keys.
        texture=ResourceLocation.fromNamespaceAndPath("wayfarer","textures/block/dhd_"+menu.style.assetName()+".png");
        litTexture=ResourceLocation.fromNamespaceAndPath("wayfarer","textures/block/dhd_"+menu.style.assetName()+"_lit.png");
        try(InputStream s=Minecraft.getInstance().getResourceManager().getResourceOrThrow(ResourceLocation.fromNamespaceAndPath("wayfarer","glyphs/dhd_keys.json")).open();
            InputStreamReader r=new InputStreamReader(s,StandardCharsets.UTF_8)){
            // The JSON root maps each style's asset name to an object whose "names" array gives
            // one name per glyph, read by index.
            JsonArray a=JsonParser.parseReader(r).getAsJsonObject().getAsJsonObject(menu.style.assetName()).getAsJsonArray("names");
            for(int i=0;i<names.length;i++)names[i]=a.get(i).getAsString();
        }catch(IOException e){for(int i=0;i<names.length;i++)names[i]="Glyph "+i;}
    }
    /**
     * Does nothing while there is no client game mode. The container id ties the click to this
     * open menu on the server.
     */
    private void send(int id){if(minecraft!=null&&minecraft.gameMode!=null)minecraft.gameMode.handleInventoryButtonClick(menu.containerId,id);}
    @Override protected void init(){
        // Keys are laid out in rows of 10 on a 28 px by 29 px pitch, so the 39 keys fill four rows
        // and the last row holds 9.
        super.init();int cols=10;
        // Example: key 23 sits in column 23 % 10 = 3 and row 23 / 10 = 2, at leftPos+94,
        // topPos+109. The glyph index doubles as the button id, while the controls below use 100
        // to 108, which keeps the two ranges apart.
        for(int i=0;i<names.length;i++){int id=i;int x=leftPos+10+i%cols*28,y=topPos+51+i/cols*29;
            GlyphKey k=new GlyphKey(x,y,id);k.setTooltip(Tooltip.create(Component.literal(String.format("%02d - %s",i,names[i]))));addRenderableWidget(k);}
        find=addRenderableWidget(Button.builder(Component.literal("Find"),b->{
            // The puddle-jumper style picks a gate in a client screen that takes this screen as
            // its parent; every other style asks the server with id 104.
            if(menu.style==DhdStyle.PUDDLE_JUMPER)minecraft.setScreen(new GatePickerScreen(this,menu));else send(104);}).bounds(leftPos+174,topPos+24,48,19).build());
        addRenderableWidget(Button.builder(Component.literal("Address"),b->send(105)).bounds(leftPos+226,topPos+24,64,19).build());
        addRenderableWidget(Button.builder(Component.literal("Activate"),b->send(100)).bounds(leftPos+10,topPos+202,82,20).build());
        addRenderableWidget(Button.builder(Component.literal("Close / cancel"),b->send(101)).bounds(leftPos+96,topPos+202,98,20).build());
        addRenderableWidget(Button.builder(Component.literal("Back"),b->send(102)).bounds(leftPos+198,topPos+202,43,20).build());
        addRenderableWidget(Button.builder(Component.literal("Clear"),b->send(103)).bounds(leftPos+245,topPos+202,45,20).build());
        // The iris buttons are kept in fields so that render can enable or disable them each
        // frame.
        irisOpen=addRenderableWidget(Button.builder(Component.translatable("screen.wayfarer.iris_open"),b->send(106)).bounds(leftPos+10,topPos+229,90,20).build());
        irisClose=addRenderableWidget(Button.builder(Component.translatable("screen.wayfarer.iris_close"),b->send(107)).bounds(leftPos+105,topPos+229,90,20).build());
        irisStop=addRenderableWidget(Button.builder(Component.translatable("screen.wayfarer.iris_stop"),b->send(108)).bounds(leftPos+200,topPos+229,90,20).build());
    }
    /**
     * A 26 by 27 key that sends its glyph id when pressed and draws itself from the menu's
     * selection state.
     */
    private final class GlyphKey extends AbstractButton {
        private final int id;GlyphKey(int x,int y,int id){super(x,y,26,27,Component.literal(names[id]));this.id=id;}
        @Override public void onPress(){send(id);}
        @Override protected void updateWidgetNarration(NarrationElementOutput o){defaultButtonNarrationText(o);}
        @Override protected void renderWidget(GuiGraphics g,int mx,int my,float pt){
            // The background colour depends on selection first and then on the pegasus and asgard
            // flags, and falls back to the hover or idle colour when the key is not selected.
            g.fill(getX(),getY(),getX()+width,getY()+height,menu.selected(id)?(menu.pegasus?-12214331:menu.asgard?-2578867:-3316144):isHoveredOrFocused()?-4865593:-11839135);
            // The atlas is 512 px square with 64 px cells, eight per row. Glyph 10 is taken from u
            // = 2*64 = 128 and v = 1*64 = 64, scaled down to 24 by 25 and inset by 1 px.
            g.blit(menu.selected(id)?litTexture:texture,getX()+1,getY()+1,24,25,id%8*64,id/8*64,64,64,512,512);
            // Selected keys also get a 2 px bar along the bottom edge.
            if(menu.selected(id))g.fill(getX()+2,getY()+height-3,getX()+width-2,getY()+height-1,menu.pegasus?-6624513:-10109);}
    }
    @Override protected void renderBg(GuiGraphics g,float pt,int mx,int my){
        // An outer frame is drawn first, then an inner panel inset by 2 px. A third fill covers y
        // 47 to 169, which holds the whole key grid (rows start at 51, and the last ends at
        // 51+3*29+27 = 165).
        int x=leftPos,y=topPos;g.fill(x,y,x+imageWidth,y+imageHeight,-15656157);g.fill(x+2,y+2,x+imageWidth-2,y+imageHeight-2,-14142403);
        g.fill(x+7,y+47,x+293,y+169,-15260885);}
    @Override protected void renderLabels(GuiGraphics g,int mx,int my){
        // Label coordinates are relative to the panel's top-left corner, as with all renderLabels
        // drawing.
        g.drawString(font,title,10,10,menu.pegasus?-6693121:menu.asgard?-1786508:-1457992,false);
        // Builds the entered sequence as two-digit ids joined by dashes, so keys 3, 27 and 0 read
        // "03-27-00".
        StringBuilder a=new StringBuilder();for(int i=0;i<menu.count();i++){if(i>0)a.append('-');a.append(String.format("%02d",menu.key(i)));}
        g.drawString(font,a.length()==0?"6-8 glyphs + origin 00":a.toString(),10,29,-2759961,false);
        // The status value from the menu indexes this array directly, so the order of entries must
        // match the status numbers.
        String[] messages={"Ready","No gate within 16 blocks","Gate busy - close/cancel first","Invalid sequence or repeated symbol","Dialing destination","Unknown destination address","Destination busy","Cannot dial this gate itself","Both gates must be in active chunks","Connected - enter this gate","Incoming connection","Closed","8-symbol extragalactic routes not available yet","Closing / returning to rest","Canceled / returning to rest","Opening - wait for a stable surface","Receiving - exit only","Destination dimension unavailable","Loading destination gate...","Destination loading failed","Connected - players on foot only","Receiving - cross-dimension players","DHD needs energy","Gate needs energy","No iris installed","Iris needs energy","Opening iris","Closing iris","Iris stopped"};
        int st=menu.status();g.drawString(font,"Entered: "+menu.count()+" / 7, 8 or 9",10,176,-4797741,false);
        // Error statuses are drawn in red
        g.drawString(font,st==1&&menu.supergateController()?"No linked gate within 150 blocks X/Z":st>=0&&st<messages.length?messages[st]:"Ready",10,189,st==1||st==2||st==3||(st>=5&&st<=8)||st==12||st==17||st==19||(st>=22&&st<=25)?-940670:-4597566,false);
        // Both energy values are formatted by SG Journey's energy helper.
        g.drawString(font,"DHD: "+SGJourneyEnergy.energyToString(menu.dhdEnergy())+"   Gate: "+SGJourneyEnergy.energyToString(menu.gateEnergy()),10,254,-6508874,false);
    }
    @Override public void render(GuiGraphics g,int mx,int my,float pt){
        // Find and the iris buttons are assigned only in init, so they are null-checked before any
        // update. The label is refreshed every frame because the menu's style decides it.
        if(find!=null)find.setMessage(Component.literal(menu.style==DhdStyle.PUDDLE_JUMPER?"Gates":"Find"));
        // Open is enabled while iris progress is above 0, close while it is below 58, and stop
        // only while the iris is moving; all three need an installed iris.
        if(irisOpen!=null){irisOpen.active=menu.hasIris()&&menu.irisProgress()>0;irisClose.active=menu.hasIris()&&menu.irisProgress()<58;irisStop.active=menu.hasIris()&&menu.irisMotion()!=0;}
        super.render(g,mx,my,pt);renderTooltip(g,mx,my);
    }
}
