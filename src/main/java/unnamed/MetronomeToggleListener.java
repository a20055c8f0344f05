/*
 * A BooleanListener for metronome toggles: index 0 sets soundOn and any other index sets flashOn.
 * Either way, saveSettings then persists every setting and fires the metronome's callback.
 */
package unnamed;

public final class MetronomeToggleListener implements BooleanListener{
  public final int index;
  public final Metronome metronome;

  public MetronomeToggleListener(Metronome metronome,int index) {
  	this.index=index;
  	this.metronome = metronome;
  }

  @Override
  public final void onChanged(boolean value) {
  	int index = this.index;
  	Metronome metronome = this.metronome;
  	switch(index){
  	case 0:
            metronome.soundOn = value;
            metronome.saveSettings();
            break;	
            
        default:
            metronome.flashOn = value;
            metronome.saveSettings();
            break;
  		
  	}
  }
}
