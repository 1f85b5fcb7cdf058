package tv.privotia.android.app;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
  public static final class permission {
    /**
     * Value mirrors the manifest declaration; edit the manifest, not this file.
     */
    public static final String C2D_MESSAGE="tv.privotia.android.permission.C2D_MESSAGE";
  }
}
