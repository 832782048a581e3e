// Stand-in for the game engine's HaxeObject: a handle on a Haxe callback, passed in by the game.
package org.haxe.nme;

public class HaxeObject {
}
