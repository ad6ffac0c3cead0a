/*
 * Declares sixteen plain activity constants with no fields or behaviour, so each value carries
 * only its name and ordinal.
 */
package app.model;

public enum ActivityType {
    Main, 
 	FriendAccept, 
 	FriendRequest, 
 	WorldAnonymousMessage_Answered, 
 	WorldAnonymousMessage_NotAnswered, 
 	FriendAnonymousMessage, 
 	NormalMessage, 
 	Nearby, 
 	DiscoverPrivateChat, 
 	PulsePost, 
 	PulseComment, 
 	PulseConvo, 
 	TipsConvo, 
 	PonderConvo, 
 	TipsComment, 
 	PonderComment;
}
