/*
 * An IntConsumer that, only when given 0, removes the captured marker from the host config's
 * tones, hides the keyboard panel and schedules a refresh on the piano panel's controller.
 */
package unnamed;

import java.util.function.IntConsumer;

public final class ItemRemovalListener implements IntConsumer{
	
	public final Marker item;
	public final PianoPanelView owner;
	public final KeyboardPanel done;
	public final DeviceConfig host;
	
	public ItemRemovalListener(PianoPanelView owner,DeviceConfig host,Marker item,KeyboardPanel done){
		this.owner = owner;
		this.host = host;
		this.item = item;
		this.done = done;
	} 

	@Override
	public final void accept(int value){
	  PianoPanelView my = owner;	
	  if (value != 0) return;
          host.tones.remove(item);
          done.hide();
          my.controller.scheduleRefresh();
       }
   }
