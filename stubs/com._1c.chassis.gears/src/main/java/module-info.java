/*
 * Stand-in for the platform's chassis utilities (time measurement).
 */
module com._1c.chassis.gears {
    exports com._1c.chassis.gears.time;
}
