/*
 * Holds one chat message with sender, recipient, text and whether it is the user's own, built only
 * through the nested Builder. Builder setters store a value and return the same builder for
 * chaining, and build() copies every field into a new Message.
 */
package com.gallerex.taxiyes.Models;

public class Message {

	/** Whether this message was sent by user or not */
	private boolean isMe = false;
    private String From;
    private String To;
	private String Message;

    /**
     * Private, so a Message can only be made through Builder.build().
     */
    private Message() { }

	public String getMessage() {
		return Message;
	}

    public String getFrom() {
        return From;
    }

    public String getTo() {
        return To;
    }

	public boolean isMe() {
		return isMe;
	}

	/**
	 * Builder for {@link Message}. Uses fluent interface style.
	 */
	public static class Builder {
		/**
		 * Stays false unless me(true) is called, so built messages default to not being the user's
		 * own.
		 */
		private boolean isMe = false;
        private String From;
        private String To;
		private String Message;

		public Builder from(String from) {
			this.From = from;
			return this;
		}

        public Builder to(String to) {
            this.To = to;
            return this;
        }

        public Builder message(String message) {
            this.Message = message;
            return this;
        }

		public Builder me(boolean type) {
			this.isMe = type;
			return this;
		}

		/**
		 * Each call returns a new Message, so one builder can make several messages and later
		 * setter calls don't change messages already built.
		 */
		public Message build() {
			Message message = new Message();
			message.isMe = this.isMe;
            message.From = this.From;
            message.To = this.To;
			message.Message = this.Message;
			return message;
		}
	}
}
