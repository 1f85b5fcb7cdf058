// Stand-in for the Appboy (Braze) Android SDK 2.x: com.appboy.ui.actions.IAction.
package com.appboy.ui.actions;

/** What a card click would do by default. */
public interface IAction {}
