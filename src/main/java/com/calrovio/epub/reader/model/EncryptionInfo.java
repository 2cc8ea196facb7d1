/*
 * Pairs an encryption algorithm with a resource path; toString prints both on separate lines and
 * labels the path URI.
 */
package com.calrovio.epub.reader.model;

public class EncryptionInfo {
  public String algorithm = "";
  public String path = "";

  @Override
  public String toString() {
    return new String(
        "EncryptionInfo =\n{" + 
            "algorithm : " + algorithm + " ,\n" +
            "URI : " + path + 
        "\n}\n");
  }
}
