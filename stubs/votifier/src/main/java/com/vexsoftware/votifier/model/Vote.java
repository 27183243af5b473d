// Stand-in for Votifier (stubs/votifier): a vote as a vote site reports it.
package com.vexsoftware.votifier.model;

public class Vote {
  private final String serviceName, username, address;

  public Vote(String serviceName, String username, String address, String timeStamp) {
    this.serviceName = serviceName;
    this.username = username;
    this.address = address;
  }

  public String getServiceName() {
    return serviceName;
  }

  public String getUsername() {
    return username;
  }

  public String getAddress() {
    return address;
  }
}
