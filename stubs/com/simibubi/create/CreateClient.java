// Stand-in for Create (not the real code): only what this mod uses.
package com.simibubi.create;

import com.simibubi.create.content.trains.GlobalRailwayManager;

/** The client's side of Create: its copy of the trains and the track network. */
public final class CreateClient {
    public static final GlobalRailwayManager RAILWAYS = new GlobalRailwayManager();

    private CreateClient() {
    }
}
