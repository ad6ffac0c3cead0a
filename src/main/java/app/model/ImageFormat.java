/*
 * Lists image formats; PNG is its only constant.
 */
package app.model;

public enum ImageFormat {
  PNG ,
}
