/*
 * Models the rows of a comment thread: a comment, or a placeholder for more comments. Each row
 * carries an indentation level and a collapsed value.
 */
package com.cysario.baconreader.data;

import com.cysario.baconreader.reddit.Comment;
import com.cysario.baconreader.reddit.More;

public class ThreadItem {
    public int collapsed;
    public int level;
    
    public static class CommentItem extends ThreadItem {
        public Comment comment;

        /**
         * Equality and hash use only the comment, so two items wrapping equal comments match
         * whatever their level or collapsed values. A null comment hashes to 31.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((comment == null) ? 0 : comment.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // Comparing exact classes means a CommentItem never equals an instance of a subclass.
            if (getClass() != obj.getClass())
                return false;
            CommentItem other = (CommentItem) obj;
            if (comment == null) {
                if (other.comment != null)
                    return false;
            } else if (!comment.equals(other.comment))
                return false;
            return true;
        }
    }
    
    public static class MoreItem extends ThreadItem {
        public static final int STATE_NONE = 0;
        public static final int STATE_LOADING = 1;
        
        public More more;
        /**
         * Holds STATE_NONE or STATE_LOADING.
         */
        public int state;
    }
}
