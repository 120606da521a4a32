package dev.brirenor.minecraft;

/** A directions line plus its distance, so the closest places sort first. */
record Line(double dist, String text) {
}
