package com.esri.arcgis.webgis.storageservice;

import com.esri.arcgis.webgis.WebGISException;

/** Back ends that can hold backup archives. */
public enum ProviderType {
  FileSystem("FileSystem");

  private final String value;

  ProviderType(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  /** Parses a provider name case-insensitively; blank gives {@link #FileSystem}. */
  public static ProviderType fromValue(String value) {
    if (value == null || value.trim().isEmpty()) {
      return FileSystem;
    }
    for (ProviderType type : values()) {
      if (type.value.equalsIgnoreCase(value.trim())) {
        return type;
      }
    }
    throw new WebGISException("Unsupported backup store provider: " + value);
  }
}
