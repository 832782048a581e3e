// Stand-in for Audience Network's ad handle.
package com.facebook.ads;

public interface Ad {
}
