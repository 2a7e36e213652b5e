// Stand-in for the Create mod's Navigation: a train's route to its destination station; once the
// train comes within the announce distance, announceArrival is raised until a carriage plays it.
package com.simibubi.create.content.trains.entity;

import com.simibubi.create.content.trains.station.GlobalStation;

public class Navigation {
    static final double ANNOUNCE_DISTANCE = 40.0;
    public final Train train;
    public GlobalStation destination;
    public double distanceToDestination;
    public boolean announceArrival;
    private boolean announced;

    public Navigation(Train train) { this.train = train; }

    public void startNavigation(GlobalStation destination, double distance) {
        this.destination = destination;
        this.distanceToDestination = distance;
        this.announced = false;
        this.announceArrival = false;
    }

    /** Runs the train's distance down; arriving stops the train and ends the route. */
    public void tick() {
        if (destination == null) return;
        distanceToDestination -= Math.abs(train.speed);
        if (!announced && distanceToDestination < ANNOUNCE_DISTANCE) {
            announced = true;
            announceArrival = true;
        }
        if (distanceToDestination <= 0) {
            distanceToDestination = 0;
            train.speed = 0;
            destination = null;
        }
    }
}
