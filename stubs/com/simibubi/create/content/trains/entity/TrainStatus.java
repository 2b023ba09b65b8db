// Stand-in for Create (not the real code): only what this mod uses.
package com.simibubi.create.content.trains.entity;

/** What a train tells its conductor; an end of track also brings it to a stop. */
public class TrainStatus {
    private final Train train;

    public TrainStatus(Train train) {
        this.train = train;
    }

    public void endOfTrack() {
        train.speed = 0;
        train.targetSpeed = 0;
    }
}
