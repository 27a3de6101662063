// Stand-in for MotiveWave's SDK (the real one ships with MotiveWave): only the members the studies call.
package com.motivewave.platform.sdk.study;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface StudyHeader
{
  String namespace();
  String id();
  String name();
  String desc() default "";
  String menu() default "";
  boolean overlay() default false;
  boolean requiresVolume() default false;
  boolean requiresBarUpdates() default false;
  String helpLink() default "";
}
