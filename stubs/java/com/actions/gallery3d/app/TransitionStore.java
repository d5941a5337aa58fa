package com.actions.gallery3d.app;

import java.util.HashMap;

/**
 * Stand-in for the Gallery3D engine (not rebuilt): what one page hands to the next.
 */
public class TransitionStore extends HashMap<String, Object> {
}
