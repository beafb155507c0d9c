package cheats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The cheats in force, as the cheats window lists them and the handler applies them.
 */
public class CheatModel {

	private final List<Cheat> cheats = new ArrayList<>();

	public void addCheat(Cheat cheat) {
		cheats.add(cheat);
	}

	public void removeCheat(Cheat cheat) {
		// Removes the first cheat equal to the given one, if there is any.
		cheats.remove(cheat);
	}

	public List<Cheat> getCheats() {
		// A read-only view that follows later adds and removes.
		return Collections.unmodifiableList(cheats);
	}
}
