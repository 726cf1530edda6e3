/*
 * Read-only string maps served through the Fabric loader's contact interface, plus a person record
 * that pairs a name with one of them. The constructor copies the caller's map into an
 * insertion-ordered map wrapped as unmodifiable, so later changes to the source never show and
 * asMap returns the same view on every call.
 */
package io.github.jalberio.fabricated.core.metadata;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.loader.api.metadata.ContactInformation;
import net.fabricmc.loader.api.metadata.Person;

/** Immutable string map backing loader contact and person metadata. */
public final class ContactInformationImpl implements ContactInformation {
  private final Map<String, String> map;

  public ContactInformationImpl(Map<String, String> map) {
    this.map = Collections.unmodifiableMap(new LinkedHashMap<>(map));
  }

  @Override
  public Optional<String> get(String key) {
    // A missing key gives an empty Optional.
    return Optional.ofNullable(map.get(key));
  }

  @Override
  public Map<String, String> asMap() {
    return map;
  }

  /** Immutable person metadata backed by a name plus contact-information map. */
  public record PersonImpl(String name, ContactInformation contact) implements Person {
    @Override
    public String getName() {
      return name;
    }

    @Override
    public ContactInformation getContact() {
      return contact;
    }
  }
}
