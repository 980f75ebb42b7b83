/*
 * Declares an empty interface in the sticker package with no members.
 */
package com.lorrelio.manly_pro.sticker;

public interface Contract {
}
