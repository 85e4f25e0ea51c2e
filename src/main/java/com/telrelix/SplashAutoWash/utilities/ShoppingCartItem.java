/*
 * An empty class with no fields, constructors or methods declared.
 */
package com.telrelix.SplashAutoWash.utilities;

public class ShoppingCartItem {
}
